/*
 * Holds a direct call whose peer connection is up, entered either for the first connection or
 * after a reconnection. On entry it stops the connection timer and, depending on isReconnected,
 * either plays the reconnected sound, counts the reconnection and dispatches RECONNECTED, or
 * records the setup finish time and dispatches CONNECTED. It then starts the stats timer, which
 * onDestroy stops. A renegotiation offer or a peer connection drop moves to
 * DirectCallReconnectingState, and any end moves to DirectCallClosingState.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.EndRequest
import com.sendbird.calls.internal.command.directcall.OfferPushCommand
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest

/**
 * isReconnected selects the branch in both onCreate and onDestroy, so the sound started on entry
 * is the one stopped on exit.
 */
internal class DirectCallConnectedState(
    private val isReconnected: Boolean
) : DirectCallState() {
    override val stateName: String = DirectCallConnectedState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        // Stopping the timer keeps a connection timeout from firing after the connection
        // succeeded. This class has no onConnectionTimeout override of its own.
        context.stopConnectionTimer()

        if (isReconnected) {
            context.directCall.playSound(SendBirdCall.SoundType.RECONNECTED)
            context.directCall.statsManager.increaseReconnectionCount()
            context.directCall.dispatchEvent(DirectCallImpl.DirectCallEventType.RECONNECTED)
        } else {
            // This pairs with setCallSetupStartedTime, which the dialing state records when the
            // accept arrives.
            context.directCall.statsManager.setCallSetupFinishedTime()
            context.directCall.dispatchEvent(DirectCallImpl.DirectCallEventType.CONNECTED)
        }

        context.directCall.startStatsTimer(isReconnected)
    }

    override fun onDestroy(context: DirectCallStateManager) {
        context.directCall.stopStatsTimer()

        // The RECONNECTED sound is stopped only when this instance played it.
        if (isReconnected) {
            context.directCall.stopSound(SendBirdCall.SoundType.RECONNECTED)
        }
    }

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        super.onOfferReceived(context, command)
        // The offer is carried into the reconnecting state. A peer connection drop, below, passes
        // null instead.
        context.changeState(DirectCallReconnectingState(command))
    }

    override fun onPeerConnectionReconnecting(context: DirectCallStateManager) {
        super.onPeerConnectionReconnecting(context)
        context.changeState(DirectCallReconnectingState(null))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)

        // Hanging up from here sends EndRequest, as the accepting and established states do, not
        // the dialing state's CancelRequest.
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

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)

        // A remote end only closes and sends nothing back.
        context.changeState(DirectCallClosingState())
    }
}
