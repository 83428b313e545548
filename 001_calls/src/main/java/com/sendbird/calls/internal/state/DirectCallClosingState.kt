/*
 * On entry, the call's resources are released at once. If no end ack is pending, the state hands
 * over to ending immediately. Otherwise the first of the end ack, an end push or the timeout hands
 * over, and onDestroy stops the timer on every way out.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndResponse

/**
 * Every end path leads here. Media, timers and sounds stop at once. If an end request is still
 * waiting for its ack (which carries the call log), the state waits for it a few seconds, else it
 * moves on to ending at once.
 */
internal class DirectCallClosingState : DirectCallState() {
    override val stateName: String = DirectCallClosingState::class.java.simpleName

    init {
        // Five seconds, in milliseconds, is the longest wait for the pending end ack.
        stateTimerDelay = 5_000L
    }

    override fun onCreate(context: DirectCallStateManager) {
        context.stopConnectionTimer()
        context.directCall.release()
        if (context.directCall.isEndAckPending) {
            context.startStateTimer(stateTimerDelay)
        } else {
            context.changeState(DirectCallEndingState())
        }
    }

    override fun onDestroy(context: DirectCallStateManager) {
        context.stopStateTimer()
    }

    override fun onEndAckReceived(context: DirectCallStateManager, response: BaseEndResponse, e: SendBirdException?) {
        super.onEndAckReceived(context, response, e)
        context.changeState(DirectCallEndingState())
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        // An end push also ends the wait, so a call ended by the other side does not wait for its
        // own ack.
        context.changeState(DirectCallEndingState())
    }

    override fun onStateTimeout(context: DirectCallStateManager) {
        super.onStateTimeout(context)
        context.changeState(DirectCallEndingState())
    }
}
