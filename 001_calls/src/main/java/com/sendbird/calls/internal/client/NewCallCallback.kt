/*
 * Adapts OkHttp's Callback to a two-argument handler, so every completion calls the handler once,
 * with either a body or an exception. A network failure becomes ERR_REQUEST_FAILED carrying the
 * IOException's message. On a response, ApiClient.parseResponse produces the body or throws the
 * SendBirdException that is passed on.
 */
package com.sendbird.calls.internal.client

import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.shadow.okhttp3.Call
import com.sendbird.calls.shadow.okhttp3.Callback
import com.sendbird.calls.shadow.okhttp3.Request
import com.sendbird.calls.shadow.okhttp3.Response
import java.io.IOException

/**
 * Gives the handler the response body, or the error when the call or the body read failed.
 */
internal class NewCallCallback(
    private val request: Request,
    private val handler: (String?, SendBirdException?) -> Unit,
    private val apiClient: ApiClient
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.e("[NewCallCallback] ${request.method()} ${request.url()} failed: ${e.message}")
        handler(null, SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_REQUEST_FAILED, e.message))
    }

    override fun onResponse(call: Call, response: Response) {
        val body = try {
            apiClient.parseResponse(response)
        } catch (e: SendBirdException) {
            handler(null, e)
            // Returning here stops the handler from also getting a second call with no error.
            return
        }
        handler(body, null)
    }
}
