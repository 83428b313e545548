/*
 * Drives a direct call after the local user has accepted and before negotiation starts. On entry
 * it applies the call options to the active peer connection client, stores the TURN credential it
 * was built with as the peer connection configuration, and starts the audio manager. Either the
 * server's accept acknowledgement or the peer's offer moves the call to DirectCallEstablishedState
 * as the non-initiator. A failed acknowledgement, a local or unknown end, a connection timeout or
 * a remote end each move it to DirectCallClosingState.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.directcall.AcceptResponse
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.EndRequest
import com.sendbird.calls.internal.command.directcall.OfferPushCommand
import com.sendbird.calls.internal.command.directcall.TimeoutRequest
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest
import com.sendbird.calls.internal.model.TurnCredential

/**
 * The credential may be null and is stored as the peer connection configuration unchanged.
 */
internal class DirectCallAcceptingState(
    private val turnCredential: TurnCredential?
) : DirectCallState() {
    override val stateName: String = DirectCallAcceptingState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.directCall.applyCallOptions(context.directCall.activePeerConnectionClient)
        context.directCall.peerConnectionClientConfiguration = this.turnCredential
        context.directCall.startAudioManager()
    }

    override fun onDestroy(context: DirectCallStateManager) {
        // do nothing
    }

    /**
     * A failed acknowledgement records ACCEPT_FAILED as the local end result before closing. On
     * success no offer is passed, so the established state waits for one through its own
     * onOfferReceived.
     */
    override fun onAcceptAckReceived(context: DirectCallStateManager, response: AcceptResponse, e: SendBirdException?) {
        super.onAcceptAckReceived(context, response, e)

        if (e != null) {
            context.directCall.localEndResult = DirectCallEndResult.ACCEPT_FAILED
            context.changeState(DirectCallClosingState())
            return
        }

        context.changeState(DirectCallEstablishedState(false, null))
    }

    /**
     * An offer that arrives before the acknowledgement is handed over, so the established state's
     * onCreate applies it as the remote description right away.
     */
    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        super.onOfferReceived(context, command)
        context.changeState(DirectCallEstablishedState(false, command))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)

        // The request is sent only when a call id is known. Without one the state still closes
        // locally.
        context.directCall.callId?.let { callId ->
            context.directCall.sendBaseEndRequest(
                EndRequest(callId)
            )
        }

        context.changeState(DirectCallClosingState())
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        super.unknownEnd(context)

        context.directCall.callId?.let { callId ->
            context.directCall.sendBaseEndRequest(
                UnknownEndRequest(callId)
            )
        }

        context.changeState(DirectCallClosingState())
    }

    override fun onConnectionTimeout(context: DirectCallStateManager) {
        super.onConnectionTimeout(context)

        // The reason is OFFER_NOT_RECEIVED because, while the call is still in this state, no
        // offer has been handled. An offer would already have moved it to the established state.
        context.directCall.callId?.let { callId ->
            context.directCall.sendBaseEndRequest(
                TimeoutRequest(callId, TimeoutRequest.Reason.OFFER_NOT_RECEIVED)
            )
        }

        context.changeState(DirectCallClosingState())
    }

    /**
     * Nothing is sent back for a remote end; the call only closes.
     */
    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)

        context.changeState(DirectCallClosingState())
    }
}
