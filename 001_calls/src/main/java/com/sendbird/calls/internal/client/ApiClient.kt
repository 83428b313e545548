/*
 * Turns API request commands into HTTP calls on one OkHttpClient and reports the results
 * asynchronously through a callback. send checks the command and builds headers from the client
 * id, the session token and an optional short-lived token. It then picks the HTTP method and URL
 * and enqueues the request through newCall. The body string that comes back is parsed by
 * CommandFactory into a command, which is sorted into success, server error or parse failure for
 * the caller's handler. sessionToken is mutable state read on every send, and an empty string
 * means there is no session.
 */
package com.sendbird.calls.internal.client

import android.os.Build
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.ErrorResponse
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.shadow.okhttp3.MediaType
import com.sendbird.calls.shadow.okhttp3.OkHttpClient
import com.sendbird.calls.shadow.okhttp3.Request
import com.sendbird.calls.shadow.okhttp3.RequestBody
import com.sendbird.calls.shadow.okhttp3.Response

internal class ApiClient(baseUrl: String, clientId: String) {

    private val baseUrl: String
    internal val clientId: String
    /**
     * Empty means no session. send adds the session header only when this is non-empty.
     */
    internal var sessionToken: String = ""

    private val okHttpClient: OkHttpClient = OkHttpClient()
    private val mediaTypeJson = MediaType.parse("application/json; charset=utf-8")

    init {
        this.baseUrl = baseUrl
        this.clientId = clientId
        Logger.v("[ApiClient] init(baseUrl: $baseUrl, clientId: $clientId)")
    }

    /**
     * Sends [Request], receives [Response] and return [Response]
     * for success or [ErrorResponse] for failure.
     * @param command [Request]
     * @param handler [Command]
     */
    internal fun send(command: Command, handler: ((command: Command?, error: SendBirdException?) -> Unit)?) {
        Logger.v("[ApiClient] send(command: $command) baseUrl: $baseUrl, clientId: $clientId")

        // Commands that are not ApiRequest are dropped without invoking the handler.
        if (command !is ApiRequest) {
            return
        }

        // An empty URL fails locally before any request is built.
        if (command.url.isEmpty()) {
            Logger.e("[ApiClient] url is empty. ${command.javaClass.simpleName}")
            handler?.invoke(null, SendBirdException.getSendBirdException("HTTP URL"))
            return
        }

        val builder = Request.Builder()
            .header("Content-Type", "application/json")
            .header("Connection", "Keep-Alive")
            .header("User-Agent", "calls-android/${SendBirdCall.VERSION}")
            .header("SendBird", "android,${getOSVersion()},${SendBirdCall.VERSION}")
            .header("SBCall-Client-Id", clientId)

        // Without a token, requests that do not need one still go out without the session header.
        // Requests that do need one fail with USER_NOT_AUTHENTICATED before any network call.
        if (sessionToken.isNotEmpty()) {
            builder.header("SBCall-Session-Token", sessionToken)
        } else if (command.isSessionTokenRequired) {
            Logger.e("[ApiClient] sessionToken is null.")
            handler?.invoke(null, SendBirdException.getSendBirdException(SendBirdError.USER_NOT_AUTHENTICATED))
            return
        }

        // The short-lived token header is added independently of the session token, so a request
        // may carry both.
        val shortLivedToken = command.shortLivedToken
        if (shortLivedToken != null) {
            builder.header("sbcall-short-time-token", shortLivedToken)
        }

        Logger.v("[ApiClient] API request: ${command.method} ${getHttpUrl(command)} payload: ${command.payload}")

        // GET carries its payload as a query string through getHttpUrl. The other methods send the
        // payload as a JSON body and join baseUrl with the command URL here.
        when (command.method) {
            ApiRequest.HttpRequestMethod.GET ->
                builder.get().url(getHttpUrl(command))
            ApiRequest.HttpRequestMethod.POST ->
                builder.post(RequestBody.create(mediaTypeJson, command.payload)).url(baseUrl + command.url)
            ApiRequest.HttpRequestMethod.PUT ->
                builder.put(RequestBody.create(mediaTypeJson, command.payload)).url(baseUrl + command.url)
            ApiRequest.HttpRequestMethod.DELETE ->
                builder.delete(RequestBody.create(mediaTypeJson, command.payload)).url(baseUrl + command.url)
        }
        val request = builder.build()

        newCall(request) { res, error ->
            if (res == null) {
                // If both the body and the error are null, the handler is never called.
                if (error != null) {
                    handler?.invoke(null, error)
                }
                return@newCall
            }

            // CommandFactory receives the original command along with the raw body, and a null
            // result is reported as ERR_WRONG_RESPONSE.
            val response = CommandFactory.parseApiCommand(command, res)
            Logger.v("[ApiClient] request: $command, response: $response")

            if (response == null) {
                Logger.e("[ApiClient] Failed to parse response into Command. request : $command.")
                handler?.invoke(null, SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_WRONG_RESPONSE, "Failed to parse response"))
            } else if (response is ErrorResponse) {
                // Server errors hand back the parsed ErrorResponse together with an exception
                // carrying its code and message, so callers must check the error even when a
                // command is present.
                handler?.invoke(response, SendBirdException.getSendBirdExceptionWithMessage(response.code, response.message))
            } else if (response is ApiResponse) {
                handler?.invoke(response, null)
            } else {
                handler?.invoke(null, SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_WRONG_RESPONSE, "Parsed command ${response.javaClass.simpleName} is not a ApiResponse."))
            }
        }
    }

    private fun newCall(request: Request, handler: (response: String?, error: SendBirdException?) -> Unit) {
        okHttpClient
            .newCall(request)
            .enqueue(NewCallCallback(
                request,
                handler,
                this
            ))
    }

    /**
     * Reads the body once as a string. Any read failure becomes ERR_REQUEST_FAILED with the
     * underlying message, and a missing body becomes ERR_REQUEST_FAILED with "Response is null".
     */
    @Throws(SendBirdException::class)
    fun parseResponse(response: Response): String {
        response.body()?.let {
            try {
                val res = it.string()
                Logger.v("[ApiClient] API response: ${response.code()} $res")
                return res
            } catch (e: Exception) {
                Logger.e("[ApiClient] Failed to get Response's body. ${e.message}")
                throw SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_REQUEST_FAILED, e.message)
            }
        } ?: throw SendBirdException.getSendBirdExceptionWithMessage(SendBirdError.ERR_REQUEST_FAILED, "Response is null")
    }

    /**
     * Sent in the SendBird header as the numeric Android API level.
     */
    private fun getOSVersion(): String {
        return Build.VERSION.SDK_INT.toString()
    }

    /**
     * For GET, baseUrl "B", url "/users" and payload "limit=10" give "B/users?limit=10", and an
     * empty payload adds no "?". Other methods get the bare command URL, so the request log in
     * send shows it without baseUrl.
     */
    private fun getHttpUrl(request: ApiRequest): String {
        return if (request.method == ApiRequest.HttpRequestMethod.GET) {
            var url = baseUrl + request.url
            if (request.payload.isNotEmpty()) {
                url += "?" + request.payload
            }
            url
        } else {
            request.url
        }
    }
}
