/*
 * Declares what every request sent over the web socket exposes: an id and the text it sends.
 */
package com.sendbird.calls.internal.command

internal interface WebSocketRequest : Request {
    val requestId: String
    /**
     * The whole text frame.
     */
    val payload: String
}
