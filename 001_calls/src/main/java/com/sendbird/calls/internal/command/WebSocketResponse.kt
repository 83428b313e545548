/*
 * Declares the one field that every web socket reply must expose.
 */
package com.sendbird.calls.internal.command

/**
 * A reply matched to its request by [requestId].
 */
internal interface WebSocketResponse : Response {
    val requestId: String
}
