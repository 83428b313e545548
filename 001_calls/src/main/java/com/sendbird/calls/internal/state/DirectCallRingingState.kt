/*
 * Handles an incoming call that is ringing. On entry it starts the state timer with the configured
 * ringing timeout, starts the alive timer, prepares a peer connection client, plays the ringing
 * sound and dispatches a ringing event. On exit it stops the state timer and the sound. Accepting
 * sends an accept request and hands the TURN credential on to the accepting state. Every other
 * shown transition leads to closing. Declining, an unknown end or the timeout each first send
 * their own end request when a call id is known. A received end, an end acknowledgement or
 * acceptance on another device close the call directly.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndResponse
import com.sendbird.calls.internal.command.directcall.DeclineRequest
import com.sendbird.calls.internal.command.directcall.NoAnswerRequest
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest
import com.sendbird.calls.internal.model.TurnCredential

internal class DirectCallRingingState(
    private val turnCredential: TurnCredential?
) : DirectCallState() {
    override val stateName: String
        get() = DirectCallRingingState::class.java.simpleName

    init {
        // The option is in seconds, so a value of 60 becomes 60 * 1_000L = 60000 ms. The Long
        // literal keeps the product a Long.
        stateTimerDelay = SendBirdCall.Options.ringingTimeoutSec * 1_000L
    }

    override fun onCreate(context: DirectCallStateManager) {
        context.startStateTimer(stateTimerDelay)

        context.directCall.run {
            startAliveTimer()
            createOrGetPeerConnectionClient(null)
            playSound(SendBirdCall.SoundType.RINGING)
            dispatchEvent(DirectCallImpl.DirectCallEventType.RINGING)
        }
    }

    override fun onDestroy(context: DirectCallStateManager) {
        context.stopStateTimer()
        context.directCall.stopSound(SendBirdCall.SoundType.RINGING)
    }

    override fun accept(context: DirectCallStateManager) {
        super.accept(context)

        context.directCall.sendAcceptRequest()
        context.changeState(DirectCallAcceptingState(turnCredential))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)

        val call = context.directCall
        call.run {
            // Ending while the call is ringing is sent as a decline. With a null callId nothing is
            // sent, but the state still closes.
            callId?.let { sendBaseEndRequest(DeclineRequest(it)) }
        }

        context.changeState(DirectCallClosingState())
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        super.unknownEnd(context)

        val call = context.directCall
        call.run {
            callId?.let { sendBaseEndRequest(UnknownEndRequest(it)) }
        }

        context.changeState(DirectCallClosingState())
    }

    override fun onStateTimeout(context: DirectCallStateManager) {
        super.onStateTimeout(context)

        val call = context.directCall
        call.run {
            callId?.let { sendBaseEndRequest(NoAnswerRequest(it)) }
        }

        context.changeState(DirectCallClosingState())
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }

    override fun onEndAckReceived(context: DirectCallStateManager, response: BaseEndResponse, e: SendBirdException?) {
        super.onEndAckReceived(context, response, e)
        context.changeState(DirectCallClosingState())
    }

    override fun onOtherDeviceAccepted(context: DirectCallStateManager) {
        super.onOtherDeviceAccepted(context)
        context.changeState(DirectCallClosingState())
    }
}
