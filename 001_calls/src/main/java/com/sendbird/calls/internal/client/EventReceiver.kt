/*
 * Forwards each command it receives to the EventDispatcher. Only onPushCommandReceived checks the
 * message id. dispatchInternalCommand and dispatch pass commands straight through, so a push
 * command handed to dispatch() is not de-duplicated.
 */
package com.sendbird.calls.internal.client

import android.content.Context
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.InternalCommand
import com.sendbird.calls.internal.command.PushCommand
import com.sendbird.calls.internal.util.Logger

/**
 * Hands commands to the dispatcher. Push commands already seen (by message id) are dropped.
 */
internal class EventReceiver(context: Context, private val eventDispatcher: EventDispatcher) {
    private val eventDeDuplicator = EventDeDuplicator(context)

    internal fun onPushCommandReceived(command: PushCommand) {
        // A message id that the de-duplicator reports as processed is only logged and goes no
        // further.
        if (eventDeDuplicator.isProcessed(command.messageId)) {
            Logger.v("[EventReceiver] duplicate ${command.javaClass.simpleName} dropped (messageId: ${command.messageId})")
            return
        }
        eventDispatcher.dispatch(command)
    }

    internal fun dispatchInternalCommand(command: InternalCommand) {
        eventDispatcher.dispatch(command)
    }

    internal fun dispatch(command: Command) {
        eventDispatcher.dispatch(command)
    }
}
