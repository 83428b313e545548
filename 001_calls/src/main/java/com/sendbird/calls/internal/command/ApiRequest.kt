/*
 * Describes one REST call: its path, method and body, and whether a session token is needed. The
 * short-lived token defaults to null.
 */
package com.sendbird.calls.internal.command

/**
 * A REST request. For GET the payload is a ready query string, otherwise a JSON body.
 */
internal interface ApiRequest : Request {
    val url: String
    val method: HttpRequestMethod
    val isSessionTokenRequired: Boolean
    val payload: String
    val shortLivedToken: String? get() = null

    enum class HttpRequestMethod { GET, POST, PUT, DELETE }
}
