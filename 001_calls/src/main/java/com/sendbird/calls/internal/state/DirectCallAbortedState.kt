/*
 * Holds the dial handler while waiting for the dial ack of a call that was already ended. If the
 * ack succeeds, its reply fills in the call's id, type and users so that a cancel can be sent for
 * it. Either way, the call then goes straight to ended and the handler receives no call and an
 * error.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.internal.command.directcall.CancelRequest
import com.sendbird.calls.internal.command.directcall.DialResponse

/**
 * The call was ended before the dial ack came. A late successful ack is answered with a cancel;
 * either way the dial handler learns that the dial was canceled and the call ends without an
 * ended event.
 */
internal class DirectCallAbortedState(
    private val dialHandler: DialHandler?
) : DirectCallState() {
    override val stateName: String = DirectCallAbortedState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {}

    override fun onDestroy(context: DirectCallStateManager) {}

    override fun onDialAckReceived(context: DirectCallStateManager, response: DialResponse, e: SendBirdException?) {
        super.onDialAckReceived(context, response, e)

        val call = context.directCall
        if (e == null) {
            call.run {
                isVideoCall = response.isVideoCall
                callId = response.callId
                setCallUser(response.caller, response.callee)
                // No cancel is sent when the reply carries no call id.
                callId?.let { sendBaseEndRequest(CancelRequest(it)) }
            }
        }
        context.changeState(DirectCallEndedState())
        // The ack's own error is reported if there was one; a successful ack is reported as a
        // canceled dial.
        dialHandler?.onResult(null, e ?: SendBirdException.getSendBirdException(SendBirdError.DIAL_CANCELED))
    }
}
