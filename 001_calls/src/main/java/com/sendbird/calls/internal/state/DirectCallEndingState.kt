/*
 * Finalises a call and passes straight through to DirectCallEndedState: it stamps the end time,
 * dispatches ENDED, flushes the stats, then changes state from within its own onCreate.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.DirectCallImpl

internal class DirectCallEndingState : DirectCallState() {
    override val stateName: String = DirectCallEndingState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.directCall.updateEndedAt()
        context.directCall.dispatchEvent(DirectCallImpl.DirectCallEventType.ENDED)

        // The stats log command is withheld only when another device accepted the call. Every
        // other end result sends it.
        val needToSendDCLogStatCommand = context.directCall.endResult != DirectCallEndResult.OTHER_DEVICE_ACCEPTED
        context.directCall.statsManager.flush(needToSendDCLogStatCommand)

        context.changeState(DirectCallEndedState())
    }

    override fun onDestroy(context: DirectCallStateManager) {
        // do nothing
    }
}
