/*
 * Runs the caller side while the callee is ringing. Construction fixes a state timer delay from
 * the ringing timeout, and onCreate starts that timer, the alive timer and the audio manager, then
 * reports the changed status. An accept push stores the callee's constraints, TURN credential and
 * capabilities and moves to DirectCallEstablishedState as initiator. A local end sends
 * CancelRequest, an unknown end sends UnknownEndRequest and a ring timeout sends NoAnswerRequest,
 * each only when a call id exists, before closing. onDestroy stops the state timer and the dialing
 * sound.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.command.directcall.AcceptPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.CancelRequest
import com.sendbird.calls.internal.command.directcall.NoAnswerRequest
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest

internal class DirectCallDialingState : DirectCallState() {
    override val stateName: String = DirectCallDialingState::class.java.simpleName

    init {
        // The seconds option is read once at construction and turned into milliseconds, so 30
        // becomes 30000. A later change to the option affects only dialing states created
        // afterwards.
        this.stateTimerDelay = SendBirdCall.Options.ringingTimeoutSec * 1000L // ms
    }

    override fun onCreate(context: DirectCallStateManager) {
        context.startStateTimer(stateTimerDelay)
        context.directCall.startAliveTimer()
        context.directCall.startAudioManager()
        context.directCall.sendChangedStatus()
    }

    override fun onDestroy(context: DirectCallStateManager) {
        context.stopStateTimer()
        // The dialing sound is stopped on exit so it does not keep playing into the established or
        // closing state.
        context.directCall.stopSound(SendBirdCall.SoundType.DIALING)
    }

    override fun onAcceptReceived(context: DirectCallStateManager, command: AcceptPushCommand) {
        super.onAcceptReceived(context, command)

        context.directCall.statsManager.setCallSetupStartedTime()
        // These callee values are set before changeState, so they are in place when the
        // established state's onCreate creates the offer as initiator.
        context.directCall.remoteConstraints = command.constraints
        context.directCall.peerConnectionClientConfiguration = command.turnCredential
        context.directCall.remoteCapabilities = command.capabilities

        // true makes this side the initiator that creates the offer. No offer is expected, hence
        // null.
        context.changeState(DirectCallEstablishedState(true, null))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)

        // Hanging up while the call still rings is sent as a cancel, not an end.
        context.directCall.callId?.let { callId ->
            context.directCall.sendBaseEndRequest(
                CancelRequest(callId)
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

    override fun onStateTimeout(context: DirectCallStateManager) {
        super.onStateTimeout(context)

        // When the ringing timer fires with no accept, the call is reported as unanswered.
        context.directCall.callId?.let { callId ->
            context.directCall.sendBaseEndRequest(
                NoAnswerRequest(callId)
            )
        }

        context.changeState(DirectCallClosingState())
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)

        context.changeState(DirectCallClosingState())
    }
}
