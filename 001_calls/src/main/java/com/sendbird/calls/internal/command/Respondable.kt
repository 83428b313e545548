/*
 * Implemented by requests that name a reply type, as RegisterPushTokenRequest does.
 */
package com.sendbird.calls.internal.command

/**
 * A REST reply without "cmd" is read by Gson into [responseClass].
 */
internal interface Respondable<T> {
    val responseClass: Class<*>
}
