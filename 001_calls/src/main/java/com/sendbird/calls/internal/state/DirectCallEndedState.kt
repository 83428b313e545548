/*
 * All the work happens on entry, releasing the call before the state manager is destroyed; leaving
 * does nothing, since no state follows.
 */
package com.sendbird.calls.internal.state

/**
 * Terminal. Releases whatever the call still holds (also on the paths that skip closing) and
 * stops the state manager's threads.
 */
internal class DirectCallEndedState : DirectCallState() {
    override val stateName: String = DirectCallEndedState::class.java.simpleName

    override fun onCreate(context: DirectCallStateManager) {
        context.directCall.release()
        context.destroy()
    }

    override fun onDestroy(context: DirectCallStateManager) {}
}
