/*
 * Starts an outgoing call. On entry it prepares a peer connection client and sends a dial request,
 * then waits for the dial acknowledgement to pick the next state. A failed ack leads to the ended
 * state. A successful one fills in the call's video flag, id and users and leads to dialing.
 * Ending before the ack aborts the call and passes the dial handler to the aborted state.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.internal.command.directcall.DialResponse
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest

internal class DirectCallIdleState(
    private val calleeId: String,
    private val dialHandler: DialHandler?
) : DirectCallState() {
    override val stateName: String
        get() = DirectCallIdleState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.directCall.run {
            createOrGetPeerConnectionClient(null)
            sendDialRequest(calleeId)
        }
    }

    override fun onDestroy(context: DirectCallStateManager) {}

    /**
     * The handler is notified only after the state change. It receives the call only when e is
     * null, so a failure reports null together with the exception.
     */
    override fun onDialAckReceived(context: DirectCallStateManager, response: DialResponse, e: SendBirdException?) {
        super.onDialAckReceived(context, response, e)

        val call = context.directCall
        if (e != null) {
            call.onDialFailed()
            context.changeState(DirectCallEndedState())
        } else {
            call.run {
                isVideoCall = response.isVideoCall
                callId = response.callId
                setCallUser(response.caller, response.callee)
            }
            context.changeState(DirectCallDialingState())
        }

        dialHandler?.onResult(if (e == null) call else null, e)
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)

        context.directCall.run {
            abort()
        }
        context.changeState(DirectCallAbortedState(dialHandler))
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        super.unknownEnd(context)

        val call = context.directCall
        call.run {
            // If callId is still null, for example before a successful dial ack has set it, no
            // request is sent, but the state still moves to closing.
            callId?.let { sendBaseEndRequest(UnknownEndRequest(it)) }
        }

        context.changeState(DirectCallClosingState())
    }
}
