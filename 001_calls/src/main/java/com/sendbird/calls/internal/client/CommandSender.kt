/*
 * Declares the transport contract: sending requests with optional reply callbacks, replaying call
 * commands, token and socket control, push intake and shutdown; connectWebSocket defaults to
 * nothing.
 */
package com.sendbird.calls.internal.client

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.Request

internal interface CommandSender {
    fun send(
        request: Request,
        handler: ((command: Command?, e: SendBirdException?) -> Unit)? = null,
    )

    fun connectWebSocket() {}
    fun retrieveCommands(callIds: List<String>)

    fun setSessionToken(sessionToken: String)

    fun destroy()

    fun onPushMessageReceived(command: Command)
}
