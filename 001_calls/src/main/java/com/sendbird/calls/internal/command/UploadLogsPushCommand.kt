/*
 * A server push carrying a message id and a log level name; level is null when the key is absent.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The server asks for the collected logs up to [level] (a Logger.LogLevel name).
 */
internal class UploadLogsPushCommand : PushCommand {
    @SerializedName("message_id")
    override val messageId: String = ""

    @SerializedName("level")
    val level: String? = null
}
