/*
 * Keeps one OkHttp web socket open to webSocketHost and turns incoming text frames into Commands
 * for webSocketEventListener. sessionToken must be set before connect(), which moves the state to
 * CONNECTING; onOpen sets CONNECTED and starts a timer that polls the alive delegates. Close and
 * failure reports for the current socket go to handleDisconnection. It reconnects after a
 * one-second pause unless disconnect() set explicitDisconnect; in that case it stops the timer,
 * and listener.onClosed is called from quit. Text frames are parsed on a single background thread,
 * so commands reach the listener one at a time in arrival order.
 */
package com.sendbird.calls.internal.client

import com.sendbird.calls.BuildConfig
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.ErrorResponse
import com.sendbird.calls.internal.command.LoginPushCommand
import com.sendbird.calls.internal.command.WebSocketRequest
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.shadow.okhttp3.OkHttpClient
import com.sendbird.calls.shadow.okhttp3.Request
import com.sendbird.calls.shadow.okhttp3.Response
import com.sendbird.calls.shadow.okhttp3.WebSocket
import com.sendbird.calls.shadow.okhttp3.WebSocketListener
import com.sendbird.calls.shadow.okio.ByteString
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.timer

internal class WebSocketClient(
    private val webSocketHost: String,
    private val clientId: String
) {
    companion object {
        /**
         * reconnect sleeps this long between closing and reopening, on the thread that delivered
         * the close callback.
         */
        private const val RECONNECTION_BACK_OFF_PERIOD = 1000L

        /**
         * Period of the alive check: 5 s normally, 10 minutes when BuildConfig reports a test run.
         */
        private val INTERNAL_ALIVE_TIMER_DELAY = if (BuildConfig.isRunningOnTest.get()) 600000L else 5000L
        /**
         * Given to OkHttp's pingInterval, which sends a ping frame at this interval on the open
         * socket.
         */
        private const val PING_INTERVAL = 5000L // milliseconds
    }

    /**
     * connect sets CONNECTING, onOpen sets CONNECTED and onClosing sets CLOSING. quit, onClosed
     * and onFailure set CLOSED.
     */
    enum class ConnectionState {
        CLOSED,
        CLOSING,
        CONNECTING,
        CONNECTED
    }

    /**
     * Sent as a URL query parameter; connect() does nothing while it is null.
     */
    internal var sessionToken: String? = null
    internal var webSocketEventListener: WebSocketEventListener? = null
    internal var connectionState = ConnectionState.CLOSED

    private var webSocket: WebSocket? = null
    /**
     * A single thread keeps parsing and dispatch off OkHttp's reader thread while preserving frame
     * order.
     */
    private val receiveExecutor = Executors.newSingleThreadExecutor()
    /**
     * True after disconnect() and false again on connect(). It decides whether a close reconnects,
     * whether quit cancels the socket, and whether onClosed is reported.
     */
    private var explicitDisconnect = false
    /**
     * Copy-on-write list, so the timer thread can iterate while delegates are being added.
     */
    private val aliveDelegates = CopyOnWriteArrayList<AliveDelegate>()
    private var internalAliveTimer: Timer? = null

    interface WebSocketEventListener {
        fun onCommandReceived(command: Command)
        fun onOpened()
        fun onClosed()
    }

    interface AliveDelegate {
        fun isAlive(): Boolean
    }

    init {
        Logger.v("[WebSocketClient] init(webSocketHost: $webSocketHost, clientId: $clientId)")
    }

    private val webSocketListener: WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Logger.v("[WebSocketClient] onOpen().")
            this@WebSocketClient.connectionState = ConnectionState.CONNECTED
            this@WebSocketClient.webSocketEventListener?.onOpened()
            // Runs on every successful open, including reconnects, and replaces any earlier timer.
            startInternalPingTimer()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Logger.v("[WebSocketClient][$clientId] onMessage(). Received text: \n$text")
            receiveExecutor.execute { onMessageReceived(text) }
        }

        // Binary frames are only logged and never dispatched.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            Logger.v("[WebSocketClient] onMessage(). bytes = $bytes")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Logger.v("[WebSocketClient] onClosing(code: $code, reason: $reason)")
            if (isStale(webSocket)) return
            this@WebSocketClient.connectionState = ConnectionState.CLOSING
            // onClosing, onClosed and onFailure of the current socket all lead to
            // handleDisconnection, which reconnects unless disconnect() was called.
            handleDisconnection()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Logger.v("[WebSocketClient] onClosed(code: $code, reason: $reason)")
            if (isStale(webSocket)) return
            this@WebSocketClient.connectionState = ConnectionState.CLOSED
            handleDisconnection()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Logger.v("[WebSocketClient] onFailure(t: ${t.message})")
            if (isStale(webSocket)) return
            this@WebSocketClient.connectionState = ConnectionState.CLOSED
            handleDisconnection()
        }
    }

    /**
     * A socket that reconnect() has already replaced may still report its close or failure; those
     * reports are ignored, so they neither reset the state nor cancel the socket that replaced it.
     * Locked like connect(), so a new socket is assigned before its own reports are checked.
     */
    @Synchronized
    private fun isStale(webSocket: WebSocket) = webSocket !== this.webSocket && !explicitDisconnect

    internal fun isConnectingOrConnected(): Boolean =
        connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.CONNECTED

    internal fun send(request: WebSocketRequest, handler: ((ErrorResponse, SendBirdException) -> Unit)?) {
        // Sending is only attempted while CONNECTED. A request that is not sent, also when the
        // socket is already closing, is dropped and the handler, if any, gets an error carrying
        // the request's id.
        if (connectionState == ConnectionState.CONNECTED && webSocket?.send(request.payload + "\n") == true) {
            Logger.v("[WebSocketClient] Send message: ${request.javaClass.simpleName} ${request.payload}")
        } else {
            val code = SendBirdError.ERR_REQUEST_FAILED_DUE_TO_WEBSOCKET_CONNECTION_LOST
            val message = "Connection closed."
            handler?.invoke(ErrorResponse(request.requestId, code, message), SendBirdException.getSendBirdExceptionWithMessage(code, message))
        }
    }

    @Synchronized
    internal fun connect() {
        Logger.v("[WebSocketClient] connect(). currentState = $connectionState")
        // Repeated calls while a socket is pending or open have no effect.
        if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.CONNECTING) return

        // Without a token the state stays CLOSED and no retry is scheduled.
        if (sessionToken == null) {
            Logger.e("[WebSocketClient] connect(). sessionToken is null.")
            return
        }
        // Cleared so that closes of the new socket lead to a reconnect again.
        explicitDisconnect = false

        // Produces webSocketHost +
        // "/?sendbird_app_id=A&sbcall_session_token=T&sbcall_client_id=C", where A, T and C are
        // the current values.
        val url = StringBuilder(webSocketHost)
            .append("/?sendbird_app_id=")
            .append(SendBirdCall.applicationId)
            .append("&sbcall_session_token=")
            .append(sessionToken)
            .append("&sbcall_client_id=")
            .append(clientId)
            .toString()

        val request = Request.Builder()
            .header("User-Agent", "calls-android/${SendBirdCall.VERSION}")
            .header("Request-Sent-Timestamp", System.currentTimeMillis().toString())
            .url(url)
            .build()
        Logger.v("[WebSocketClient] WS request: $webSocketHost, clientId: $clientId")

        // A read timeout of 0 disables OkHttp's read timeout; liveness comes from the ping
        // interval and the alive timer instead.
        val client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(PING_INTERVAL, TimeUnit.MILLISECONDS)
            .build()

        // Set under the lock before the socket is created, so a concurrent connect() sees
        // CONNECTING and returns.
        connectionState = ConnectionState.CONNECTING
        webSocket = client.newWebSocket(request, webSocketListener)
        // Every connect builds a new client. shutdown() stops its executor from accepting further
        // calls while letting the already-queued socket call finish.
        client.dispatcher().executorService().shutdown()
    }

    internal fun disconnect() {
        // Set before quit so that quit closes the socket without cancelling it and reports
        // onClosed. Later close callbacks then stop the timer instead of reconnecting.
        explicitDisconnect = true
        quit()
    }

    internal fun addAliveDelegate(delegate: AliveDelegate) {
        Logger.v("[WebSocketClient] addAliveDelegate(delegate: $delegate)");
        aliveDelegates.add(delegate)
    }

    @Synchronized
    private fun quit() {
        Logger.v("[WebSocketClient] quit() explicitDisconnect: $explicitDisconnect")

        if (!explicitDisconnect) {
            // On the reconnect path the socket is cancelled at once; an explicit disconnect only
            // sends the close frame below.
            webSocket?.cancel()
        }
        try {
            // Close code 1000 is the WebSocket normal-closure code. The result is null when there
            // is no socket.
            val isClosedGracefully = webSocket?.close(1000, "")
            Logger.v("[WebSocketClient] isClosedGracefully: $isClosedGracefully")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        connectionState = ConnectionState.CLOSED
        // Once this is null, any callback from the old socket fails the identity check in isStale,
        // and is ignored unless explicitDisconnect is set.
        webSocket = null

        // A reconnect does not notify the listener; onClosed is reported only for closes that
        // disconnect() requested.
        if (explicitDisconnect) {
            // User explicitly disconnected
            webSocketEventListener?.onClosed()
        }
    }

    /**
     * Not synchronized as a whole: quit and connect each take the lock, so other calls may run
     * during the back-off sleep.
     */
    private fun reconnect() {
        quit()

        try {
            Thread.sleep(RECONNECTION_BACK_OFF_PERIOD)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // Returns without connecting if sessionToken became null, which ends the reconnect cycle.
        connect()
    }

    private fun onMessageReceived(text: String) {
        val command = CommandFactory.parsePushCommand(text)
        // Text that CommandFactory cannot parse is logged and dropped.
        if (command == null) {
            Logger.e("[WebSocketClient] Failed to parse received text into Command.")
            return
        }

        // Login push commands are consumed here and never reach the listener.
        if (command is LoginPushCommand) {
            return
        }

        dispatchCommand(command)
    }

    private fun dispatchCommand(command: Command) {
        Logger.v("[WebSocketClient] dispatchCommand(command: ${command.javaClass.simpleName})")
        webSocketEventListener?.onCommandReceived(command)
    }

    private fun startInternalPingTimer() {
        Logger.v("[WebSocketClient] startInternalPingTimer()")
        internalAliveTimer?.cancel()
        // Disconnects once no delegate reports being alive
        internalAliveTimer = timer(initialDelay = INTERNAL_ALIVE_TIMER_DELAY, period = INTERNAL_ALIVE_TIMER_DELAY) {
            val anyAlive = aliveDelegates.any { ad -> ad.isAlive() }
            if (!anyAlive) {
                Logger.v("[WebSocketClient] disconnectTimer fired.")
                // Because disconnect sets explicitDisconnect, the resulting close stops this timer
                // through handleDisconnection instead of reconnecting.
                this@WebSocketClient.disconnect()
            }
        }
    }

    private fun stopInternalPingTimer() {
        Logger.v("[WebSocketClient] stopInternalPingTimer()")
        internalAliveTimer?.cancel()
        internalAliveTimer = null
    }

    /**
     * Trace of an unrequested close: onClosing runs quit, which nulls the socket, and connect
     * opens a new one. The old socket's later onClosed then fails the isStale check (old !== new
     * and not explicit) and is ignored.
     */
    private fun handleDisconnection() {
        if (!explicitDisconnect) {
            reconnect()
        } else {
            // After an explicit disconnect, the alive timer is the only thing left to stop.
            stopInternalPingTimer()
        }
    }
}
