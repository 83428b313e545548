/*
 * Fans each Command out to every registered listener in registration order, holding the list's
 * lock while listeners are added or invoked.
 */
package com.sendbird.calls.internal.client

import com.sendbird.calls.internal.command.Command

internal class EventDispatcher {
    private val listeners = mutableListOf<((Command) -> Unit)>()

    internal fun listen(listener: ((Command) -> Unit)) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    internal fun dispatch(command: Command) {
        synchronized(listeners) {
            listeners.forEach { it.invoke(command) }
        }
    }
}
