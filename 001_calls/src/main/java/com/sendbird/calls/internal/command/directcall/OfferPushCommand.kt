/*
 * Holds a signaling push that carries an sdp string next to the inherited peer connection id,
 * which is null when absent.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class OfferPushCommand : SignalingPushCommand() {
    /**
     * Compressed; see util uncompress.
     */
    @SerializedName("sdp")
    val sdp: String? = null
}
