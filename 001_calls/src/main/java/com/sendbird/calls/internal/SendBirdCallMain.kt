/*
 * Holds one client's calling session: it builds the network and manager objects, authenticates a
 * user, and passes each public call-related request to the direct-call manager, the room manager
 * or the command sender. Every init pass creates a new client id, event dispatcher, receiver, web
 * socket client, call manager, room manager and log collector, and replaces the previous ones.
 * Events reach both managers through one shared dispatcher. Requests leave through commandSender.
 * Push and webhook payloads come back in through commandSender.onPushMessageReceived. Most
 * operations first check _currentUser and report "Not authenticated." through the handler when it
 * is null.
 */
package com.sendbird.calls.internal

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.sendbird.calls.AuthenticateParams
import com.sendbird.calls.CallOptions
import com.sendbird.calls.DialParams
import com.sendbird.calls.DirectCall
import com.sendbird.calls.DirectCallLogListQuery
import com.sendbird.calls.Room
import com.sendbird.calls.RoomListQuery
import com.sendbird.calls.RoomParams
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.User
import com.sendbird.calls.handler.AuthenticateHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.handler.RecordingListener
import com.sendbird.calls.handler.RoomHandler
import com.sendbird.calls.handler.SendBirdCallListener
import com.sendbird.calls.internal.client.ApiClient
import com.sendbird.calls.internal.client.CommandRouter
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.client.EventDispatcher
import com.sendbird.calls.internal.client.EventReceiver
import com.sendbird.calls.internal.client.WebSocketClient
import com.sendbird.calls.internal.command.AuthenticateRequest
import com.sendbird.calls.internal.command.AuthenticateResponse
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.RegisterPushTokenRequest
import com.sendbird.calls.internal.command.UnregisterAllPushTokensRequest
import com.sendbird.calls.internal.command.UnregisterPushTokenRequest
import com.sendbird.calls.internal.command.directcall.CancelPushCommand
import com.sendbird.calls.internal.command.directcall.DeleteCustomItemsRequest
import com.sendbird.calls.internal.command.directcall.UpdateCustomItemsRequest
import com.sendbird.calls.internal.directcall.CallManager
import com.sendbird.calls.internal.room.RoomManager
import com.sendbird.calls.internal.util.LogCollector
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.shadow.com.google.gson.JsonParser
import java.util.UUID

/**
 * The primary constructor's init block wires everything at once with a default CommandRouter, so
 * an instance is usable as soon as it is constructed.
 */
internal class SendBirdCallMain(
    private val context: Context,
    private var appId: String,
) : UserContainer {

    /**
     * Delegating to the primary constructor runs the init block first, so this constructor wires
     * the object twice. The second pass replaces every component, including clientId, and uses the
     * given sender.
     */
    @VisibleForTesting
    constructor(
        context: Context,
        appId: String,
        commandSender: CommandSender
    ) : this(context, appId) {
        val apiHost = getApiHost(appId)
        val wsHost = getWsHost(appId)
        init(context, apiHost, wsHost, commandSender)
    }

    /**
     * Set only from a successful AuthenticateResponse and cleared only at the end of the
     * deauthenticate thread. It is exposed read-only through the UserContainer property.
     */
    private var _currentUser: User? = null
    override val currentUser: User? get() = _currentUser

    /**
     * A random UUID regenerated on every init. It is passed to both the web socket and API
     * clients, and it is compared with push payloads to decide whether a "client" or "sibling"
     * message is meant for this instance.
     */
    private lateinit var clientId: String
    private lateinit var eventReceiver: EventReceiver
    /**
     * Internal and reassigned on every init. Code that holds an old reference keeps using the
     * sender that was replaced, which deauthenticate may already have destroyed.
     */
    internal lateinit var commandSender: CommandSender
    private lateinit var callManager: CallManager
    private lateinit var roomManager: RoomManager
    private lateinit var logCollector: LogCollector

    init {
        init(context, appId)
    }

    internal enum class Server {
        DEV,
        STAGING,
        PRODUCTION
    }

    internal companion object {
        /**
         * Shared by all instances and read only while hosts are built in init. Changing it affects
         * later init calls, not objects that are already wired.
         */
        internal var server = Server.PRODUCTION
    }

    /**
     * Reads the current callManager each time, so after a re-init it reports only calls known to
     * the new manager.
     */
    internal val ongoingCallCount: Int get() = callManager.getOngoingCallCount().also {
        Logger.v("[SendBirdMain] getOngoingCallCount() => $it")
    }

    internal val ongoingCalls: List<DirectCall> get() = callManager.getOngoingCalls().also {
        Logger.v("[SendBirdMain] getOngoingCalls() ${it.map { call -> call.callId }}}")
    }

    internal fun getSendBirdCallListeners(): Map<String, SendBirdCallListener> {
        return callManager.getSendBirdCallListeners()
    }

    /**
     * Reuses the stored appId and context. authenticate calls it to rebuild every component after
     * deauthenticate has destroyed the old sender.
     */
    internal fun init() {
        init(context, appId)
    }

    internal fun init(context: Context, appId: String) {
        this.appId = appId
        val apiHost =  getApiHost(appId)
        val wsHost = getWsHost(appId)
        this.init(context, apiHost, wsHost)
    }

    /**
     * Order matters. The receiver must exist before the router is wired to it, and each manager's
     * listener and alive delegate are registered before the field is replaced. A sender that is
     * not a CommandRouter is used as given, with no API or web socket client attached.
     */
    private fun init(context: Context, apiHost: String, wsHost: String, commandSender: CommandSender = CommandRouter()) {
        Logger.v("[SendBirdCallMain] init(context: $context, apiHost: $apiHost, wsHost: $wsHost, commandSender: $commandSender)")
        clientId = UUID.randomUUID().toString()

        // One dispatcher fans incoming events out to both the call manager's and the room
        // manager's listeners, registered below.
        val eventDispatcher = EventDispatcher()
        eventReceiver = EventReceiver(context, eventDispatcher)

        val webSocketClient = WebSocketClient(wsHost, clientId)
        (commandSender as? CommandRouter)?.let {
            val apiClient = ApiClient(apiHost, clientId)
            it.init(apiClient, webSocketClient, eventReceiver)
        }

        this.commandSender = commandSender

        val callManager = CallManager(context, commandSender)
        eventDispatcher.listen(callManager.getEventListener())
        // Both managers are registered as alive delegates on the new web socket client, so
        // connection-state changes reach direct calls and rooms alike.
        webSocketClient.addAliveDelegate(callManager)
        this.callManager = callManager

        val roomManager = RoomManager(context, commandSender)
        eventDispatcher.listen(roomManager.getEventListener())
        webSocketClient.addAliveDelegate(roomManager)
        this.roomManager = roomManager

        logCollector = LogCollector(commandSender)
    }

    internal fun getCall(callId: String?): DirectCall? {
        Logger.v("[SendBirdCallMain] getCall(callId: $callId)")
        return callManager.getCall(callId)
    }

    /**
     * The calls.api.host system property overrides everything. Otherwise the host is chosen by the
     * companion's server value, with appId placed after the api- prefix. Any value other than DEV
     * or STAGING falls to the production pattern.
     */
    private fun getApiHost(appId: String) = System.getProperty("calls.api.host") ?: when (server) {
        Server.DEV -> "https://api-${appId}.calls-dev.sendbirdtest.com"
        Server.STAGING -> "https://api-${appId}.calls-stg.sendbirdtest.com"
        else -> "https://api-${appId}.calls.sendbird.com"
    }

    /**
     * Follows the same rule as getApiHost, with the calls.ws.host property and the ws- prefix on
     * the secure web socket scheme.
     */
    private fun getWsHost(appId: String) = System.getProperty("calls.ws.host") ?: when (server) {
        Server.DEV -> "wss://ws-${appId}.calls-dev.sendbirdtest.com"
        Server.STAGING -> "wss://ws-${appId}.calls-stg.sendbirdtest.com"
        else -> "wss://ws-${appId}.calls.sendbird.com"
    }

    /**
     * This and the next two methods require commandSender to be a CommandRouter. With any other
     * injected sender the cast throws ClassCastException.
     */
    internal fun connectWebSocket(listener: (() -> Unit)?) {
        (commandSender as CommandRouter).connectWebSocket(listener)
    }

    internal fun disconnectWebSocket() {
        (commandSender as CommandRouter).disconnectWebSocket()
    }

    internal fun setApiOnlyMode(enable: Boolean) {
        (commandSender as CommandRouter).isApiOnlyMode = enable
    }

    internal fun createRoom(params: RoomParams, handler: RoomHandler?) {
        Logger.v("[SendBirdCallMain] createRoom(params: $params)")
        roomManager.createRoom(params, handler)
    }

    internal fun getCachedRoomById(roomId: String): Room? {
        Logger.v("[SendBirdCallMain] getCachedRoomById(roomId: $roomId)")
        return roomManager.getCachedRoomById(roomId)
    }

    internal fun fetchRoomById(roomId: String, handler: RoomHandler?) {
        Logger.v("[SendBirdCallMain] fetchRoomById(roomId: $roomId)")
        roomManager.fetchRoomById(roomId, handler)
    }

    /**
     * The query gets both the sender and the room manager, so rooms it fetches can be linked to
     * the cached Room objects.
     */
    internal fun createRoomListQuery(params: RoomListQuery.Params) : RoomListQuery {
        Logger.v("[SendBirdCallMain] createRoomListQuery(params: $params)")
        return RoomListQuery.createRoomListQuery(
            params,
            commandSender,
            roomManager
        )
    }

    internal fun clearAllCalls() {
        callManager.clearAllCalls()
    }

    /**
     * Goes straight to the event receiver, skipping the sender, so the command reaches the
     * managers as if it had been received.
     */
    internal fun simulateReceivingCancelPushCommand(command: CancelPushCommand) {
        eventReceiver.dispatch(command)
    }

    /**
     * The result is reported through the handler only. Empty appId or userId fails at once, and
     * the failure names the missing field. The same user signing in again succeeds without a
     * request. A different user causes a full sign-out and rebuild first.
     */
    internal fun authenticate(appId: String, params: AuthenticateParams, handler: AuthenticateHandler?) {
        Logger.v("[SendBirdCallMain] authenticate(appId: $appId)")
        if (appId.isEmpty()) {
            SendBirdCall.runOnThreadOption { handler?.onResult(null, SendBirdException.getSendBirdException("App ID")) }
            return
        }
        if (params.userId.isEmpty()) {
            SendBirdCall.runOnThreadOption { handler?.onResult(null, SendBirdException.getSendBirdException("User ID")) }
            return
        }

        // Wrapped in a Runnable so that it runs either at once or after the rebuild that follows
        // deauthenticate. It reads commandSender and callManager only when it runs, so it picks up
        // the rebuilt ones.
        val sendingAuthenticateRequest = Runnable {
            val authenticateRequest = AuthenticateRequest(appId, params.userId, params.accessToken)
            commandSender.send(authenticateRequest) { response, e ->
                if (e != null) {
                    SendBirdCall.runOnThreadOption { handler?.onResult(null, e) }
                } else if (response is AuthenticateResponse) {
                    // The session token is stored on the sender before the user is published and
                    // retrieveCommands is called. An absent token or stats interval leaves the
                    // existing value in place.
                    response.sessionToken?.let { commandSender.setSessionToken(it) }
                    _currentUser = response.currentUser
                    response.statsInterval?.let { callManager.setStatsInterval(it) }
                    // Asks the new session's call manager to fetch pending commands, once the user
                    // and stats interval are set.
                    callManager.retrieveCommands()
                    SendBirdCall.runOnThreadOption { handler?.onResult(currentUser, null) }
                }
            }
        }

        val user = _currentUser
        if (user == null) {
            sendingAuthenticateRequest.run()
        } else {
            // Another user is signed in: sign out, reinitialize, then authenticate the new user.
            if (params.userId != user.userId) {
                // The deauthenticate result passed to this lambda is ignored. The rebuild and the
                // new request go ahead whether or not it succeeded.
                deauthenticate {
                    // deauthenticate destroyed commandSender, so a fresh init is needed before
                    // sending the new request. The listeners move to the new CallManager.
                    val listeners = getSendBirdCallListeners()
                    // Both listener maps are read from the old manager before init() replaces it.
                    // Otherwise the registrations of the previous user would be lost.
                    val recordingListeners = callManager.getRecordingListeners()
                    init()
                    listeners.forEach { (identifier, listener) -> addListener(identifier, listener) }
                    recordingListeners.forEach { (identifier, listener) -> addRecordingListener(identifier, listener) }
                    sendingAuthenticateRequest.run()
                }
            } else {
                // The user id matches the signed-in user, so the cached user is returned and no
                // network request is made.
                SendBirdCall.runOnThreadOption { handler?.onResult(currentUser, null) }
            }
        }
    }

    /**
     * Requires a signed-in user. A non-empty pushToken is unregistered first, and deauthentication
     * goes ahead only if that succeeds. Otherwise the unregister error is handed to the handler
     * and the user stays signed in.
     */
    internal fun deauthenticate(pushToken: String?, handler: CompletionHandler?) {
        if (_currentUser == null) {
            SendBirdCall.runOnThreadOption { handler?.onResult(SendBirdException("Not authenticated.")) }
            return
        }

        if (pushToken.isNullOrEmpty()) {
            deauthenticate(handler)
        } else {
            unregisterPushToken(pushToken) { e ->
                if (e == null) {
                    deauthenticate(handler)
                } else {
                    SendBirdCall.runOnThreadOption { handler?.onResult(e) }
                }
            }
        }
    }

    /**
     * This overload does not check for a signed-in user. Work runs on a new max-priority thread.
     * _currentUser is cleared only after calls end and the sender is destroyed. The manager and
     * sender are taken now, so an init() meanwhile keeps its new ones.
     */
    internal fun deauthenticate(handler: CompletionHandler?) {
        val callManager = callManager
        val commandSender = commandSender
        // endAllCalls runs before destroy, so calls can still use the sender while they end. The
        // user is cleared before the handler fires, so callers see a signed-out state in the
        // callback.
        val thread = Thread {
            callManager.endAllCalls()
            commandSender.destroy()
            _currentUser = null
            SendBirdCall.runOnThreadOption { handler?.onResult(null) }
        }
        thread.priority = Thread.MAX_PRIORITY
        thread.start()
    }

    /**
     * A null token fails with a missing-field error before the user check. The unique flag is
     * passed to the request unchanged. The response body is discarded, and only the error reaches
     * the handler.
     */
    internal fun registerPushToken(pushToken: String?, unique: Boolean, handler: CompletionHandler?) {
        if (pushToken == null) {
            SendBirdCall.runOnThreadOption { handler?.onResult(SendBirdException.getSendBirdException("Push Token")) }
            return
        }
        val user = _currentUser
        if (user == null) {
            SendBirdCall.runOnThreadOption { handler?.onResult(SendBirdException("Not authenticated.")) }
        } else {
            val registerPushTokenRequest = RegisterPushTokenRequest(user.userId, pushToken, unique)
            commandSender.send(registerPushTokenRequest) { _, e ->
                SendBirdCall.runOnThreadOption { handler?.onResult(e) }
            }
        }
    }

    /**
     * Unlike the other checks, the null-token error is produced only when a handler exists. With
     * no handler the call just returns.
     */
    internal fun unregisterPushToken(pushToken: String?, handler: CompletionHandler?) {
        if (pushToken == null) {
            if (handler != null) {
                SendBirdCall.runOnThreadOption(Runnable { handler.onResult(SendBirdException.getSendBirdException("Push Token")) })
            }
            return
        }
        val user = _currentUser
        if (user == null) {
            SendBirdCall.runOnThreadOption { handler?.onResult(SendBirdException("Not authenticated.")) }
        } else {
            val unregisterPushTokenRequest = UnregisterPushTokenRequest(user.userId, pushToken)
            commandSender.send(unregisterPushTokenRequest) { _, e ->
                SendBirdCall.runOnThreadOption { handler?.onResult(e) }
            }
        }
    }

    /**
     * Needs only the signed-in user's id. As with the single-token version, only the error is
     * reported.
     */
    internal fun unregisterAllPushTokens(handler: CompletionHandler?) {
        val user = _currentUser
        if (user == null) {
            SendBirdCall.runOnThreadOption { handler?.onResult(SendBirdException("Not authenticated.")) }
        } else {
            val unregisterAllPushTokensRequest = UnregisterAllPushTokensRequest(user.userId)
            commandSender.send(unregisterAllPushTokensRequest) { _, e ->
                SendBirdCall.runOnThreadOption { handler?.onResult(e) }
            }
        }
    }

    /**
     * A null callOptions becomes a default CallOptions, so the DialParams overload always receives
     * options.
     */
    internal fun dial(calleeId: String, isVideoCall: Boolean, callOptions: CallOptions?, handler: DialHandler?): DirectCall? {
        val params = DialParams(calleeId)
            .setVideoCall(isVideoCall)
            .setCallOptions(callOptions ?: CallOptions())

        return dial(params, handler)
    }

    /**
     * Returns null and reports an error when no user is signed in or the callee is the caller. For
     * example, a user "a" dialing "a" gets a Callee ID error. Otherwise the new call comes from
     * callManager, which receives the signed-in user.
     */
    internal fun dial(params: DialParams, handler: DialHandler?): DirectCall? {
        val user = _currentUser
        return when {
            user == null -> {
                SendBirdCall.runOnThreadOption { handler?.onResult(null, SendBirdException("Not authenticated.")) }
                null
            }
            params.calleeId == user.userId -> {
                SendBirdCall.runOnThreadOption { handler?.onResult(null, SendBirdException.getSendBirdException("Callee ID")) }
                null
            }
            else -> callManager.dial(user, params, handler)
        }
    }

    /**
     * An empty identifier is ignored without an error. The remove method below likewise returns
     * null for it without touching the manager.
     */
    internal fun addListener(identifier: String, listener: SendBirdCallListener) {
        if (identifier.isNotEmpty()) {
            callManager.addSendBirdCallListener(identifier, listener)
        }
    }

    internal fun removeListener(identifier: String): SendBirdCallListener? {
        return if (identifier.isEmpty()) {
            null
        } else {
            callManager.removeSendBirdCallListener(identifier)
        }
    }

    internal fun removeAllListener() {
        callManager.removeAllSendBirdCallListeners()
    }

    /**
     * Unlike the call-listener methods, the recording-listener methods pass any identifier through
     * unchecked, including an empty one.
     */
    internal fun addRecordingListener(identifier: String, listener: RecordingListener) {
        callManager.addRecordingListener(identifier, listener)
    }

    internal fun removeRecordingListener(identifier: String): RecordingListener? {
        return callManager.removeRecordingListener(identifier)
    }

    internal fun removeAllRecordingListeners() {
        callManager.removeAllRecordingListeners()
    }

    /**
     * Returns false only when the sendbird_call key is absent or a command meant for this client
     * cannot be parsed. Every other outcome, including a message meant for another client or a
     * parse exception, ends with true.
     */
    internal fun handleFirebaseMessageData(data: Map<String, String>): Boolean {
        val sendbirdCall = data["sendbird_call"] ?: return false
        try {
            val jsonObject = JsonParser.parseString(sendbirdCall).asJsonObject
            val command = if (jsonObject.has("command")) jsonObject["command"].asJsonObject else null
            // Missing client_id or receiver_type fields default to empty strings. An empty
            // receiver_type matches no branch below, so the command is ignored.
            val fcmClientId = if (jsonObject.has("client_id")) jsonObject["client_id"].asString else ""
            val type = if (jsonObject.has("receiver_type")) jsonObject["receiver_type"].asString else ""
            // "user" targets every client of the user. "client" targets only the instance whose
            // clientId matches. "sibling" targets every instance except the sender. For example,
            // client_id "x" with type "sibling" is handled here when this clientId is "y", but not
            // when it is "x".
            val isMyCommand = when (type) {
                "user" -> true
                "client" -> fcmClientId == clientId
                "sibling" -> fcmClientId != clientId
                else -> false
            }
            // A matching message without a command object is accepted without action and still
            // returns true.
            if (isMyCommand && command != null) {
                val fcmCommand = CommandFactory.parseDirectCallPushCommand(command)
                if (fcmCommand != null) {
                    commandSender.onPushMessageReceived(fcmCommand)
                } else {
                    Logger.e("[SendBirdCallMain] failed to parse FCM command.")
                    return false
                }
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        // Exceptions from parsing or dispatch are printed, and the method still reports true.
        return true
    }

    /**
     * Unlike the push path, there is no receiver filter. Any parsable sendbird_call object is
     * dispatched. A payload without that key does nothing and returns true.
     */
    internal fun handleWebhookCommand(command: String): Boolean {
        try {
            val jsonObject = JsonParser.parseString(command).asJsonObject
            if (jsonObject.has("sendbird_call")) {
                val commandObject = jsonObject["sendbird_call"].asJsonObject
                val webhookCommand = CommandFactory.parseDirectCallPushCommand(commandObject)
                if (webhookCommand != null) {
                    commandSender.onPushMessageReceived(webhookCommand)
                } else {
                    Logger.e("[SendBirdCallMain] failed to parse webhook command.")
                    return false
                }
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * A null params becomes a default Params. This object is passed as the UserContainer, so the
     * query reads currentUser when it runs, not at creation time.
     */
    internal fun createDirectCallLogListQuery(params: DirectCallLogListQuery.Params?): DirectCallLogListQuery {
        return DirectCallLogListQuery.createDirectCallLogListQuery(
            commandSender = commandSender,
            params = params ?: DirectCallLogListQuery.Params(),
            userContainer = this,
        )
    }

    /**
     * A call known to the local manager updates itself through DirectCall. Otherwise a bare
     * request is sent by id, and the handler receives only the error, with both result arguments
     * null.
     */
    internal fun updateCustomItems(callId: String, customItems: Map<String, String>, handler: CustomItemsHandler?) {
        val call = callManager.getCall(callId)
        if (call != null) {
            call.updateCustomItems(customItems, handler)
        }
        else {
            val request = UpdateCustomItemsRequest(callId, customItems)
            commandSender.send(request) { _, e ->
                SendBirdCall.runOnThreadOption { handler?.onResult(null, null, e) }
            }
        }
    }

    /**
     * Uses the same local-or-remote split as updateCustomItems. The key set, possibly null, is
     * handed unchanged to the call or to the request.
     */
    internal fun deleteCustomItems(callId: String, customItemKeys: Set<String>?, handler: CustomItemsHandler?) {
        val call = callManager.getCall(callId)
        if (call != null) {
            call.deleteCustomItems(customItemKeys, handler)
        }
        else {
            val request = DeleteCustomItemsRequest(callId, customItemKeys)
            commandSender.send(request) { _, e ->
                SendBirdCall.runOnThreadOption { handler?.onResult(null, null, e) }
            }
        }
    }

    /**
     * Passes null as the key set through deleteCustomItems, so it follows the same local-call or
     * request path.
     */
    internal fun deleteAllCustomItems(callId: String, handler: CustomItemsHandler?) {
        deleteCustomItems(callId, null, handler)
    }

    /**
     * Both getters read the current callManager field, so results taken before a re-init refer to
     * the replaced manager.
     */
    internal fun getSoundManager(): SoundManager {
        return callManager.getSoundManager()
    }

    internal fun getCallManager(): CallManager {
        return callManager
    }
}
