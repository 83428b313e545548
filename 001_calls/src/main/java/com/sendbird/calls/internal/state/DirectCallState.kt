/*
 * Base for the direct call states. Each handler receives the state manager as its context rather
 * than a stored reference, so a state is driven entirely by the manager's calls. Acks, pushes,
 * local actions, timers and peer connection events all arrive as handler calls. onCreate and
 * onDestroy bracket the time a state is current, and stateTimerDelay is a per-state timeout that a
 * state may set and pass to the manager's timer.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.directcall.AcceptPushCommand
import com.sendbird.calls.internal.command.directcall.AcceptResponse
import com.sendbird.calls.internal.command.directcall.AnswerPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndResponse
import com.sendbird.calls.internal.command.directcall.DialResponse
import com.sendbird.calls.internal.command.directcall.OfferPushCommand
import com.sendbird.calls.internal.util.Logger
import org.webrtc.SessionDescription

/**
 * The default handlers only log; each state overrides the ones it reacts to. The two signalling
 * callbacks with a peer connection id are never overridden and apply the SDP directly.
 */
internal abstract class DirectCallState {
    abstract val stateName: String
    /**
     * Zero unless a state sets it, as the closing state does in its initializer.
     */
    var stateTimerDelay: Long = 0L

    abstract fun onCreate(context: DirectCallStateManager)
    abstract fun onDestroy(context: DirectCallStateManager)

    /**
     * The ack handlers get both the reply and the request's error, so a state must check e before
     * using the reply's fields, as the aborted state does.
     */
    open fun onDialAckReceived(context: DirectCallStateManager, response: DialResponse, e: SendBirdException?) {
        Logger.v("[$stateName] onDialAckReceived(e: $e)")
    }

    open fun accept(context: DirectCallStateManager) {
        Logger.v("[$stateName] accept()")
    }

    open fun onAcceptAckReceived(context: DirectCallStateManager, response: AcceptResponse, e: SendBirdException?) {
        Logger.v("[$stateName] onAcceptAckReceived(e: $e)")
    }

    open fun onAcceptReceived(context: DirectCallStateManager, command: AcceptPushCommand) {
        Logger.v("[$stateName] onAcceptReceived()")
    }

    open fun onOtherDeviceAccepted(context: DirectCallStateManager) {
        Logger.v("[$stateName] onOtherDeviceAccepted()")
    }

    open fun onEndAckReceived(context: DirectCallStateManager, response: BaseEndResponse, e: SendBirdException?) {
        Logger.v("[$stateName] onEndAckReceived(response: ${response.javaClass.simpleName}, e: $e)")
    }

    open fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        Logger.v("[$stateName] onEndReceived(command: ${command.javaClass.simpleName})")
    }

    open fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        Logger.v("[$stateName] onOfferReceived()")
    }

    open fun onAnswerReceived(context: DirectCallStateManager, command: AnswerPushCommand) {
        Logger.v("[$stateName] onAnswerReceived()")
    }

    /**
     * A null SDP is logged and then skipped; otherwise the SDP goes to the call with its peer
     * connection id, as an offer here and as an answer below.
     */
    open fun onOfferReceived(context: DirectCallStateManager, peerConnectionId: String, sdp: String?) {
        Logger.v("[$stateName] onOfferReceived(peerConnectionId: $peerConnectionId)")
        sdp?.let { context.directCall.setRemoteDescription(SessionDescription.Type.OFFER, it, peerConnectionId) }
    }

    open fun onAnswerReceived(context: DirectCallStateManager, peerConnectionId: String, sdp: String?) {
        Logger.v("[$stateName] onAnswerReceived(peerConnectionId: $peerConnectionId)")
        sdp?.let { context.directCall.setRemoteDescription(SessionDescription.Type.ANSWER, it, peerConnectionId) }
    }

    open fun end(context: DirectCallStateManager) {
        Logger.v("[$stateName] end()")
    }

    open fun unknownEnd(context: DirectCallStateManager) {
        Logger.v("[$stateName] unknownEnd()")
    }

    /**
     * The state timer and the connection timer each have their own handler, so a state can tell
     * which one ran out.
     */
    open fun onStateTimeout(context: DirectCallStateManager) {
        Logger.v("[$stateName] onStateTimeout()")
    }

    open fun onConnectionTimeout(context: DirectCallStateManager) {
        Logger.v("[$stateName] onConnectionTimeout()")
    }

    /**
     * Peer connection events reach every state; states that don't react to them only log.
     */
    open fun onPeerConnectionConnected(context: DirectCallStateManager) {
        Logger.v("[$stateName] onPeerConnectionConnected()")
    }

    open fun onPeerConnectionReconnecting(context: DirectCallStateManager) {
        Logger.v("[$stateName] onPeerConnectionReconnecting()")
    }

    open fun onPeerConnectionClosed(context: DirectCallStateManager) {
        Logger.v("[$stateName] onPeerConnectionClosed()")
    }
}
