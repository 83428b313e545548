/*
 * Routes call traffic between the SDK and its two transports: outgoing requests go over the
 * WebSocket or the HTTP API, and every incoming reply, socket command or push funnels into
 * handleReceivedCommand. Sequential commands first pass through a per-identifier SequenceManager,
 * and everything else goes straight to route. Route hands push and internal commands to the
 * EventReceiver and hands replies to a caller's handler, all on one single-thread executor, so
 * handlers and events run one at a time in submission order. Pending WebSocket requests are
 * matched to later replies through the acks map, whose entries expire after 60 s. init must run
 * first, because until then every client call is a null-safe no-op.
 */
package com.sendbird.calls.internal.client

import android.text.TextUtils
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.internal.command.DirectCallSnapshotCommand
import com.sendbird.calls.internal.command.ErrorResponse
import com.sendbird.calls.internal.command.FcmPushCommand
import com.sendbird.calls.internal.command.InternalCommand
import com.sendbird.calls.internal.command.PushCommand
import com.sendbird.calls.internal.command.Request
import com.sendbird.calls.internal.command.Response
import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.internal.command.WebSocketConnectedCommand
import com.sendbird.calls.internal.command.WebSocketResponse
import com.sendbird.calls.internal.command.directcall.CommandListRequest
import com.sendbird.calls.internal.command.directcall.CommandListResponse
import com.sendbird.calls.internal.command.directcall.OtherDeviceAcceptedPushCommand
import com.sendbird.calls.internal.command.directcall.OtherDeviceDeclinedPushCommand
import com.sendbird.calls.internal.util.Logger
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal open class CommandRouter : CommandSender {
    /**
     * Receives push and internal commands from route; it stays null until init runs, so earlier
     * events are dropped.
     */
    protected var eventReceiver: EventReceiver? = null

    private var apiClient: ApiClient? = null
    private var webSocketClient: WebSocketClient? = null

    /**
     * Every handler call and EventReceiver dispatch runs here, so they never overlap and keep
     * submission order.
     */
    private val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds one SequenceManager per Sequential identifier, created lazily when that identifier's
     * first command arrives.
     */
    private val sequenceManagers: MutableMap<String, SequenceManager> = ConcurrentHashMap()
    /**
     * Pending DirectCallRequest handlers keyed by requestId. An entry leaves when a
     * WebSocketResponse with that id arrives, when the request goes over the API, or after 60 s.
     */
    internal val acks: MutableMap<String, AckHandler> = ConcurrentHashMap()
    private val webSocketEventListener =
        object : WebSocketClient.WebSocketEventListener {
            // Fires the one-shot listener set by connectWebSocket(listener), clears it, then
            // routes a connected notice that skips sequencing.
            override fun onOpened() {
                testWebSocketOpenListener?.invoke()
                testWebSocketOpenListener = null
                route(WebSocketConnectedCommand(), null, null)
            }

            override fun onClosed() {}

            // Commands pushed by the server carry no handler; replies among them find theirs
            // through acks in route.
            override fun onCommandReceived(command: Command) {
                handleReceivedCommand(command, null, null)
            }
        }
    private var testWebSocketOpenListener: (() -> Unit)? = null

    private fun setWebSocketClient(value: WebSocketClient) {
        webSocketClient = value
        webSocketClient?.webSocketEventListener = webSocketEventListener
    }

    /**
     * When true, DirectCallRequests always go over the API even with a connected socket.
     */
    internal var isApiOnlyMode = false

    /**
     * Wires the socket's listener to this router; send, retrieveCommands and connect do nothing
     * before this runs.
     */
    internal fun init(apiClient: ApiClient, webSocketClient: WebSocketClient, eventReceiver: EventReceiver) {
        Logger.v("[CommandRouter] init()")
        this.apiClient = apiClient
        this.setWebSocketClient(webSocketClient)
        this.eventReceiver = eventReceiver
    }

    override fun send(
        request: Request,
        handler: ((command: Command?, e: SendBirdException?) -> Unit)?,
    ) {
        // An ack is stored only when a handler is given, so fire-and-forget requests never start a
        // timer.
        if (request is DirectCallRequest) {
            val requestId = request.requestId
            if (handler != null) {
                acks[requestId] = AckHandler(requestId, handler)
            }
            // A missing socket client counts as CLOSED, which sends the request down the API
            // branch.
            val connectionState = webSocketClient?.connectionState ?: WebSocketClient.ConnectionState.CLOSED
            if (connectionState == WebSocketClient.ConnectionState.CONNECTED && !isApiOnlyMode) {
                webSocketClient?.send(request) { command, e ->
                    handleReceivedCommand(command, e, handler)
                }
            } else {
                // With the socket down or in API-only mode, start a connect for later traffic but
                // serve this request over the API now. Its reply comes back through the handler
                // passed here, so the ack is dropped at once.
                acks.remove(requestId)?.cancelAckTimer()
                webSocketClient?.apply {
                    if (!isConnectingOrConnected()) connect()
                }
                apiClient?.send(request) { command, e ->
                    handleReceivedCommand(command, e, handler)
                }
            }
        } else if (request is ApiRequest) {
            // ApiRequests always use the API; a Request that is neither kind is dropped without
            // calling its handler.
            apiClient?.send(request) { command, e ->
                handleReceivedCommand(command, e, handler)
            }
        }
    }

    /**
     * Replays server-held command lists for the given calls, then routes each call's snapshot
     * after its commands.
     */
    override fun retrieveCommands(callIds: List<String>) {
        Logger.v("[CommandRouter] retrieveCommands(callIds: $callIds)")
        val request = CommandListRequest(callIds)
        send(request) { response, _ ->
            if (response is CommandListResponse) {
                response.commandLists
                    .filter {
                        // A caller-role list is kept only when its callerClientId matches this
                        // client; callee lists always pass.
                        if (it.userRole == DirectCallUserRole.CALLER) {
                            if (clientId != it.callerClientId) {
                                return@filter false
                            }
                        }
                        true
                    }
                    .forEach { commandList ->
                        Logger.v("[CommandRouter] myClientId: $clientId, commandList: $commandList")

                        // For a callee list owned by another client, an accept takes precedence
                        // over a decline.
                        if (commandList.userRole == DirectCallUserRole.CALLEE) {
                            if (!TextUtils.equals(clientId, commandList.calleeClientId)) {
                                commandList.acceptResponse?.let {
                                    handleReceivedCommand(OtherDeviceAcceptedPushCommand(it.callId), null, null)
                                    // Accepted elsewhere: skip this call's commands and snapshot
                                    return@forEach
                                } ?: run {
                                    // A decline by another device is reported, but that call's
                                    // commands and snapshot are still replayed below.
                                    commandList.declineResponse?.let {
                                        route(OtherDeviceDeclinedPushCommand(it), null, null)
                                    }
                                }
                            }
                        }

                        val callId = commandList.callId
                        val snapshot = commandList.snapshot
                        commandList.commands.forEach { command ->
                            handleReceivedCommand(command, null, null)
                        }
                        // Snapshot is routed directly, unsequenced, after the replayed commands
                        // have been queued or routed.
                        route(DirectCallSnapshotCommand(callId, snapshot), null, null)
                    }
            }
        }
    }

    override fun setSessionToken(sessionToken: String) {
        Logger.v("[CommandRouter] setSessionToken()")
        apiClient?.sessionToken = sessionToken
        webSocketClient?.sessionToken = sessionToken
    }

    /**
     * Disconnects the socket, then overwrites the session token on both clients.
     */
    override fun destroy() {
        Logger.v("[CommandRouter] destroy()")
        webSocketClient?.disconnect()
        setSessionToken("")
    }

    /**
     * Any other Command type arriving by push is ignored.
     */
    override fun onPushMessageReceived(command: Command) {
        if (command is FcmPushCommand) {
            handleReceivedCommand(command, null, null)
        }
    }

    internal open fun handleReceivedCommand(
        command: Command?,
        e: SendBirdException?,
        handler: ((command: Command?, e: SendBirdException?) -> Unit)?,
    ) {
        // Sequential commands are routed only when their manager's listener fires, not directly
        // from here.
        when (command) {
            is Sequential -> {
                val key = command.identifier
                var sequenceManager = sequenceManagers[key]

                if (sequenceManager != null) {
                    sequenceManager.insert(command)
                } else {
                    sequenceManager = SequenceManager()
                    sequenceManager.listener = { sequential: Sequential ->
                        route(
                            sequential as Command,
                            null,
                            null
                        )
                    }
                    // Two threads may race here; the manager stored first serves both commands.
                    (sequenceManagers.putIfAbsent(key, sequenceManager) ?: sequenceManager).insert(command)
                }
            }

            else -> {
                route(command, e, handler)
            }
        }
    }

    /**
     * Push and internal commands return early and never reach a handler, so any handler passed
     * with them goes uncalled.
     */
    private fun route(
        command: Command?,
        e: SendBirdException?,
        handler: ((command: Command?, e: SendBirdException?) -> Unit)?,
    ) {
        Logger.v("[CommandRouter] route(command: $command, e: $e)")
        var exception = e
        var responseHandler = handler

        // PushCommand
        if (command is PushCommand) {
            runOnSingleThreadPool {
                eventReceiver?.onPushCommandReceived(command)
            }
            return
        }

        // InternalCommand
        if (command is InternalCommand) {
            runOnSingleThreadPool {
                eventReceiver?.dispatchInternalCommand(command)
            }
            return
        }

        // Response
        if (command is Response) {
            // An ErrorResponse is still delivered as the command, with a SendBirdException built
            // from its code and message alongside.
            if (command is ErrorResponse) {
                exception = SendBirdException.getSendBirdExceptionWithMessage(command.code, command.message)
            }

            // A matching ack replaces the handler passed in, which is how socket replies arriving
            // with a null handler reach their caller. Once 60 s have passed, the entry is gone and
            // a null handler invokes nothing.
            if (command is WebSocketResponse) {
                val requestId = command.requestId
                if (!TextUtils.isEmpty(requestId)) {
                    acks.remove(requestId)?.let {
                        it.cancelAckTimer()
                        responseHandler = it.responseHandler
                    }
                }
            }
        }

        runOnSingleThreadPool {
            responseHandler?.invoke(command, exception)
        }
    }

    private val clientId: String?
        get() = apiClient?.clientId

    /**
     * Once the executor is shut down, the task is silently skipped.
     */
    private fun runOnSingleThreadPool(runnable: Runnable) {
        if (!singleThreadExecutor.isShutdown) {
            singleThreadExecutor.execute(runnable)
        }
    }

    /**
     * The listener is kept until the next socket open and then cleared by onOpened.
     */
    internal fun connectWebSocket(listener: (() -> Unit)?) {
        testWebSocketOpenListener = listener
        webSocketClient?.connect()
    }

    internal fun disconnectWebSocket() {
        webSocketClient?.disconnect()
    }

    override fun connectWebSocket() {
        webSocketClient?.connect()
    }

    /**
     * Each instance starts its own Timer that removes the ack after 60000 ms, which is 60 s.
     */
    inner class AckHandler(
        val requestId: String,
        val responseHandler: (command: Command?, e: SendBirdException?) -> Unit,
    ) {
        val timer: Timer


        init {
            timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Drop the pending ack once it has timed out
                    acks.remove(requestId)
                }
            }, 60000L)
        }

        /**
         * Stops the removal task; route and send call this when they take the ack out of the map
         * themselves.
         */
        fun cancelAckTimer() {
            timer.cancel()
        }

    }
}
