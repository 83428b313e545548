/*
 * Gives the base for requests sent with the SGNL category constant. It carries an optional peer
 * connection id, and it expects an ack unless a subclass turns that off.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest

internal abstract class SignalingRequest(
    type: String,
    protected val peerConnectionId: String?
) : DirectCallRequest(Constants.SGNL, type) {
    /**
     * Whether the server answers this request with an ack.
     */
    open fun isAckRequired(): Boolean = true
}
