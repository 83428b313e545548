/*
 * Outgoing calls are built in dial and incoming ones in onDialReceived. Each call is started in
 * its first state and then appended to the shared calls list, which lookups, counts, hold logic
 * and isAlive scan. Socket commands arrive through the lambda from getEventListener and are routed
 * by type in onCommand, either to a call found by id or to local handling. Listener maps keyed by
 * an identifier receive ringing and recording events, always posted through
 * SendBirdCall.runOnThreadOption, and the stats intervals set at login are kept for the calls to
 * read.
 */
package com.sendbird.calls.internal.directcall

import android.content.Context
import com.sendbird.calls.CallOptions
import com.sendbird.calls.DialParams
import com.sendbird.calls.DirectCall
import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.DirectCallUser
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.User
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.handler.RecordingListener
import com.sendbird.calls.handler.SendBirdCallListener
import com.sendbird.calls.internal.SoundManager
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.client.WebSocketClient
import com.sendbird.calls.internal.command.AuthenticateResponse
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.UploadLogsPushCommand
import com.sendbird.calls.internal.command.WebSocketConnectedCommand
import com.sendbird.calls.internal.command.directcall.DialPushCommand
import com.sendbird.calls.internal.command.directcall.DirectCallPushCommand
import com.sendbird.calls.internal.state.DirectCallIdleState
import com.sendbird.calls.internal.state.DirectCallRingingState
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the direct calls of the signed-in user, makes ringing calls from incoming dials, routes
 * direct-call pushes to their call and keeps the socket alive while a call is not ended.
 */
internal class CallManager(
    private val context: Context,
    private val commandSender: CommandSender
) : WebSocketClient.AliveDelegate {

    private companion object {
        /**
         * Upper bound, in milliseconds, on how long endAllCalls blocks while waiting for calls to
         * end.
         */
        const val END_ALL_CALLS_TIMEOUT = 3_000L
    }

    /**
     * Copy-on-write, so the filter and any() scans iterate a snapshot that a concurrent add cannot
     * break. Ended calls stay in the list until clearAllCalls.
     */
    private val calls = CopyOnWriteArrayList<DirectCallImpl>()
    /**
     * Keyed by an identifier the caller chooses; adding under an existing identifier replaces the
     * earlier listener.
     */
    private val sendBirdCallListeners: MutableMap<String, SendBirdCallListener> = ConcurrentHashMap()
    private val recordingListeners: MutableMap<String, RecordingListener> = ConcurrentHashMap()
    private val soundManager = SoundManager(context)

    /**
     * Milliseconds; the login response may replace the defaults.
     */
    internal var statsMeasureInterval = 1000
        private set
    internal var statsSendingInterval = 3000
        private set

    /**
     * Wraps the private onCommand in a function value so it can be handed to whatever delivers
     * socket commands.
     */
    fun getEventListener(): (Command) -> Unit = { command -> onCommand(command) }

    /**
     * True while at least one call is not ended; false with no calls, or when every call has
     * ended.
     */
    override fun isAlive(): Boolean = calls.any { !it.isEnded }

    fun getOngoingCallCount(): Int = getOngoingCalls().size

    /**
     * Filters the whole list on each call, so getOngoingCallCount builds a fresh list every time.
     */
    fun getOngoingCalls(): List<DirectCall> = calls.filter { !it.isEnded }

    /**
     * Returns a copy, so callers can iterate while listeners are added or removed.
     */
    fun getSendBirdCallListeners(): Map<String, SendBirdCallListener> = sendBirdCallListeners.toMap()

    fun getCall(callId: String?): DirectCall? = getCallImpl(callId)

    private fun getCallImpl(callId: String?): DirectCallImpl? {
        // A null id matches nothing, not even a call whose own callId is null, such as a dialed
        // call created with a null id.
        callId ?: return null
        return calls.firstOrNull { it.callId == callId }
    }

    /**
     * Drops every call, ended or not; no call is ended and no listener is told.
     */
    fun clearAllCalls() {
        calls.clear()
    }

    /**
     * Copies both intervals from the login reply, replacing the 1000 and 3000 defaults.
     */
    fun setStatsInterval(statsInterval: AuthenticateResponse.StatsInterval) {
        statsMeasureInterval = statsInterval.measureInterval
        statsSendingInterval = statsInterval.sendingInterval
    }

    /**
     * Asks the server for the commands of the calls held and of those not ended yet, so a call
     * that rang while this client was away reaches it now.
     */
    fun retrieveCommands() {
        // Calls whose callId is still null are skipped by mapNotNull.
        commandSender.retrieveCommands(calls.filter { !it.isEnded }.mapNotNull { it.callId })
    }

    /**
     * Ends every call and waits a little for the end requests to go out, since the caller
     * destroys the command sender next.
     */
    fun endAllCalls() {
        // Snapshot taken before ending, so the wait below polls only the calls that were live on
        // entry.
        val ongoingCalls = calls.filter { !it.isEnded }
        Logger.v("[CallManager] endAllCalls() ${ongoingCalls.map { it.callId }}")
        // end() may return before the call reports isEnded, hence the poll below.
        ongoingCalls.forEach { it.end() }
        val deadline = System.currentTimeMillis() + END_ALL_CALLS_TIMEOUT
        // Polls every 50 ms on the calling thread and gives up at the deadline even if calls are
        // still live. For example, one stuck call makes this return after about 3000 ms.
        while (ongoingCalls.any { !it.isEnded } && System.currentTimeMillis() < deadline) {
            Thread.sleep(50L)
        }
    }

    fun dial(user: User, params: DialParams, handler: DialHandler?): DirectCall? {
        Logger.v("[CallManager] dial(calleeId: ${params.calleeId}, isVideoCall: ${params.isVideoCall})")
        // With holdActiveCall, every active call is put on hold before the new call exists, so
        // none is excluded.
        if (params.holdActiveCall) holdActiveCalls(null)
        // Compared with onDialReceived, the fourth and fifth arguments are false and null instead
        // of true and the pushed call id. The options come from params rather than a default
        // CallOptions.
        val call = DirectCallImpl(
            context, commandSender, this, false, null, params.isVideoCall, params.callOptions, params.customItems
        )
        call.setCallUser(DirectCallUser(user.userId, DirectCallUserRole.CALLER), DirectCallUser(params.calleeId, DirectCallUserRole.CALLEE))
        // Every public callback goes through the thread option, the dial result too.
        val dialHandler = handler?.let { DialHandler { dialedCall, e -> SendBirdCall.runOnThreadOption { it.onResult(dialedCall, e) } } }
        // Started in the idle state with the callee id and the wrapped handler, or with a null
        // handler when none was given.
        call.start(DirectCallIdleState(params.calleeId, dialHandler))
        // From here on, isAlive, lookups and the hold logic see the call.
        calls.add(call)
        return call
    }

    fun addSendBirdCallListener(identifier: String, listener: SendBirdCallListener) {
        sendBirdCallListeners[identifier] = listener
    }

    fun removeSendBirdCallListener(identifier: String): SendBirdCallListener? = sendBirdCallListeners.remove(identifier)

    fun removeAllSendBirdCallListeners() {
        sendBirdCallListeners.clear()
    }

    fun addRecordingListener(identifier: String, listener: RecordingListener) {
        recordingListeners[identifier] = listener
    }

    fun removeRecordingListener(identifier: String): RecordingListener? = recordingListeners.remove(identifier)

    fun getRecordingListeners(): Map<String, RecordingListener> = recordingListeners.toMap()

    fun removeAllRecordingListeners() {
        recordingListeners.clear()
    }

    fun getSoundManager(): SoundManager = soundManager

    /**
     * Posts one task that calls every registered listener. The map is read when the task runs, not
     * when it is posted.
     */
    internal fun onRinging(call: DirectCall) {
        SendBirdCall.runOnThreadOption {
            sendBirdCallListeners.values.forEach { it.onRinging(call) }
        }
    }

    /**
     * Same posting pattern as onRinging, applied to the recording listeners.
     */
    internal fun onRecordingSucceeded(call: DirectCall, recordingId: String, options: RecordingOptions, outputFilePath: String?) {
        SendBirdCall.runOnThreadOption {
            recordingListeners.values.forEach { it.onRecordingSucceeded(call, recordingId, options, outputFilePath) }
        }
    }

    internal fun onRecordingFailed(call: DirectCall, recordingId: String, e: SendBirdException) {
        SendBirdCall.runOnThreadOption {
            recordingListeners.values.forEach { it.onRecordingFailed(call, recordingId, e) }
        }
    }

    /**
     * True when another call is active (see [DirectCallImpl.isActive]).
     */
    internal fun hasActiveCall(except: DirectCallImpl?): Boolean = calls.any { it !== except && it.isActive }

    /**
     * Compares by identity, so only the given call object is spared; null holds every active call.
     * Each hold is called with null.
     */
    internal fun holdActiveCalls(except: DirectCallImpl?) {
        calls.filter { it !== except && it.isActive }.forEach { it.hold(null) }
    }

    /**
     * Command types not listed are ignored. A direct-call push whose id matches no call is only
     * logged.
     */
    private fun onCommand(command: Command) {
        when (command) {
            is DialPushCommand -> onDialReceived(command)
            is WebSocketConnectedCommand -> retrieveCommands()
            is UploadLogsPushCommand -> Logger.sendLogsToServer(command.level)
            is DirectCallPushCommand -> getCallImpl(command.callId)?.onCommandReceived(command)
                ?: Logger.v("[CallManager] no call for ${command.javaClass.simpleName}(callId: ${command.callId})")
        }
    }

    private fun onDialReceived(command: DialPushCommand) {
        Logger.v("[CallManager] onDialReceived(callId: ${command.callId})")
        // An empty id, or one already in the list, is dropped, so a dial push delivered again
        // never makes a second call.
        if (command.callId.isEmpty() || getCallImpl(command.callId) != null) return
        // Incoming calls start with a default CallOptions, and the caller and callee are taken
        // from the push as given.
        val call = DirectCallImpl(
            context, commandSender, this, true, command.callId, command.isVideoCall, CallOptions(), command.customItems
        )
        call.setCallUser(command.caller, command.callee)
        // Starts in the ringing state with the push's turnCredential, before the call is added to
        // the list.
        call.start(DirectCallRingingState(command.turnCredential))
        calls.add(call)
    }
}
