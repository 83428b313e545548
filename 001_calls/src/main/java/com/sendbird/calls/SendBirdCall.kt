/*
 * Provides the SDK's static entry point: a singleton that holds global options, owns one
 * SendBirdCallMain created on first init, and forwards each public call to it after logging.
 * Options are plain mutable fields read elsewhere, and runOnThreadOption reads threadOption and
 * handlerForThreadOption to decide where callbacks are posted. init must succeed before any
 * forwarding method is used, because getInstance throws until an instance exists. A later init
 * with another app id reuses the same instance: it deauthenticates, re-initializes it and
 * re-registers the listeners it held.
 */
package com.sendbird.calls

import android.content.Context
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.sendbird.calls.handler.AuthenticateHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.DialHandler
import com.sendbird.calls.handler.RecordingListener
import com.sendbird.calls.handler.RoomHandler
import com.sendbird.calls.handler.SendBirdCallListener
import com.sendbird.calls.internal.SendBirdCallMain
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.toPushTokenLogFormat
import java.util.concurrent.ConcurrentHashMap

object SendBirdCall {
    const val VERSION = "1.9.2"
    const val LOGGER_NONE = 0
    const val LOGGER_ERROR = 1
    const val LOGGER_WARNING = 2
    const val LOGGER_INFO = 3

    @JvmStatic
    fun getSdkVersion(): String {
        return VERSION
    }

    object Options {
        /**
         * Read by runOnThreadOption on each post and changed only through setThreadOption.
         */
        internal var threadOption: ThreadOption = ThreadOption.UI_THREAD
        /**
         * Stays null until setThreadOption is called with HANDLER. Choosing UI_THREAD later does
         * not clear it.
         */
        internal var handlerForThreadOption: Handler? = null
        /**
         * Seconds. setRingingTimeout keeps this positive, starting from 60.
         */
        internal var ringingTimeoutSec = 60
        internal var callConnectionTimeoutSec = 60
        /**
         * Concurrent map, so sounds can be added or removed from any thread. It holds one resource
         * id per SoundType, and a later add replaces the earlier one.
         */
        internal var soundResIdMap = ConcurrentHashMap<SoundType, Int>()
        internal var dialingSoundOnWhenSilentOrVibrateMode = false
        internal var preferredAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION

        @JvmStatic
        fun setPreferredAudioSource(audioSource: Int) {
            Logger.i("[SendBirdCall] setPreferredAudioSource(audioSource: $audioSource)")
            // Only the constants listed are accepted. Any other value, such as -1, is logged as a
            // warning and preferredAudioSource keeps its previous value.
            when (audioSource) {
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.DEFAULT,
                MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.CAMCORDER,
                MediaRecorder.AudioSource.VOICE_UPLINK,
                MediaRecorder.AudioSource.VOICE_CALL,
                MediaRecorder.AudioSource.VOICE_DOWNLINK,
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.UNPROCESSED,
                MediaRecorder.AudioSource.REMOTE_SUBMIX-> {
                    preferredAudioSource = audioSource
                }
                else -> Logger.w("[SendBirdCall] setPreferredAudioSource(audioSource: $audioSource) failed due to an invalid parameter.")
            }
        }

        @JvmStatic
        fun setThreadOption(threadOption: ThreadOption, handler: Handler) {
            Logger.i("[SendBirdCall] setThreadOption(threadOption: $threadOption, handler: $handler)")
            this.threadOption = threadOption
            // The handler argument is stored only for HANDLER. With UI_THREAD it is ignored.
            if (this.threadOption == ThreadOption.HANDLER) {
                this.handlerForThreadOption = handler
            }
        }

        @JvmStatic
        fun setRingingTimeout(timeout: Int) {
            Logger.i("[SendBirdCall] setRingingTimeout(timeout: $timeout)")
            // Zero or negative values are ignored, so setRingingTimeout(0) leaves the previous
            // value, which is 60 by default.
            if (timeout > 0) {
                ringingTimeoutSec = timeout
            }
        }

        @JvmStatic
        fun setCallConnectionTimeout(timeout: Int) {
            Logger.i("[SendBirdCall] setCallConnectionTimeout(timeout: $timeout)")
            // Same rule as setRingingTimeout: only positive seconds replace the current value.
            if (timeout > 0) {
                callConnectionTimeoutSec = timeout
            }
        }

        @JvmStatic
        fun addDirectCallSound(soundType: SoundType, resId: Int) {
            Logger.i("[SendBirdCall] addDirectCallSound(soundType: $soundType, resId: $resId)")
            soundResIdMap[soundType] = resId
        }

        @JvmStatic
        fun removeDirectCallSound(soundType: SoundType) {
            Logger.i("[SendBirdCall] removeDirectCallSound(soundType: $soundType)")
            // Removing a type that has no entry leaves the map unchanged.
            soundResIdMap.remove(soundType)
        }

        @JvmStatic
        fun setDirectCallDialingSoundOnWhenSilentOrVibrateMode(enabled: Boolean) {
            Logger.i("[SendBirdCall] setDirectCallDialingSoundOnWhenSilentOrVibrateMode(enabled: $enabled)")
            dialingSoundOnWhenSilentOrVibrateMode = enabled
        }

        enum class ThreadOption {
            UI_THREAD,
            HANDLER
        }
    }

    enum class SoundType {
        DIALING,
        RINGING,
        RECONNECTING,
        RECONNECTED
    }

    /**
     * Bound to the main looper when the object is first used, so runOnUIThread can be called from
     * any thread.
     */
    private val uiThreadHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    internal fun runOnThreadOption(runnable: () -> Unit) {
        // Dispatches on the option in effect at call time, so changing the option affects only
        // later posts.
        when (Options.threadOption) {
            Options.ThreadOption.UI_THREAD -> {
                runOnUIThread(runnable)
            }
            Options.ThreadOption.HANDLER -> {
                // With no stored handler, the ?. skips the post and the runnable is never run.
                Options.handlerForThreadOption?.post {
                    runnable()
                }
            }
        }
    }

    @JvmStatic
    internal fun runOnThreadOption(runnable: Runnable) {
        // Lets Java Runnable callers share the lambda path above.
        runOnThreadOption { runnable.run() }
    }

    @JvmStatic
    internal fun runOnUIThread(runnable: () -> Unit) {
        // Always posts, even when already on the main thread, so the runnable runs after the
        // current message rather than inline.
        uiThreadHandler.post {
            runnable()
        }
    }

    @JvmStatic
    var applicationId: String = ""
        private set

    private var _instance: SendBirdCallMain? = null
    /**
     * Synchronized with init, so no caller sees _instance while init is assigning it. Throws the
     * init runtime exception when no init has succeeded.
     */
    @Synchronized internal fun getInstance(): SendBirdCallMain {
        return _instance ?: run {
            Logger.e("[SendBirdCall] SendBirdCall instance hasn't been initialized. Try init().")
            throw SendBirdException.initRuntimeException
        }
    }
    
    @JvmStatic
    fun setLoggerLevel(level: Int) {
        Logger.i("[SendBirdCall] setLoggerLevel(level: $level)")
    
        // Values outside LOGGER_NONE to LOGGER_INFO, for example 7, match no branch and leave
        // Logger.level unchanged.
        when (level) {
            LOGGER_NONE -> Logger.level = Logger.LogLevel.NONE
            LOGGER_ERROR -> Logger.level = Logger.LogLevel.ERROR
            LOGGER_WARNING -> Logger.level = Logger.LogLevel.WARNING
            LOGGER_INFO -> Logger.level = Logger.LogLevel.INFO
        }
    }

    @JvmStatic
    @Synchronized fun init(context: Context, appId: String): Boolean {
        Logger.i("[SendBirdCall] init(appId: ${appId})")

        // An empty appId fails here without touching applicationId or the instance.
        if (appId.isEmpty()) {
            Logger.e("[SendBirdCall] init() failed.")
            return false
        }
        Logger.v("[SendBirdCall] init() _instance: $_instance, applicationId: $applicationId, appId: $appId")

        // On the first call this records the id, so the different-id branch below is skipped. A
        // repeat call with the same id only returns true and does not use its context.
        if (_instance == null) {
            applicationId = appId
            _instance = SendBirdCallMain(context, appId)
        }
    
        // Re-initialize for a different app id while keeping the registered listeners
        if (applicationId != appId) {
            _instance?.let { sendBirdCall ->
                val sendBirdCallListeners = sendBirdCall.getSendBirdCallListeners()
                // Set before re-initializing, so later authenticate calls pass the new id.
                applicationId = appId
                // Called with no handler, so the caller of init receives no result from this
                // deauthentication.
                sendBirdCall.deauthenticate(handler = null)
                sendBirdCall.init(context, appId)
    
                // Re-adds each listener under its original identifier.
                for ((identifier, listener) in sendBirdCallListeners) {
                    sendBirdCall.addListener(identifier, listener)
                }
            }
        }
        
        return true
    }

    @JvmStatic
    fun authenticate(params: AuthenticateParams, handler: AuthenticateHandler?) {
        Logger.i("[SendBirdCall] authenticate(userId: ${params.userId})")
        // Uses the applicationId recorded by init, not a value taken from params.
        getInstance().authenticate(applicationId, params, handler)
    }

    @JvmStatic
    fun deauthenticate(handler: CompletionHandler?) {
        Logger.i("[SendBirdCall] deauthenticate()")
        getInstance().deauthenticate(handler = handler)
    }

    @JvmStatic
    val currentUser: User?
        get() {
            Logger.i("[SendBirdCall] getCurrentUser()")
            return getInstance().currentUser
        }

    @JvmStatic
    fun registerPushToken(pushToken: String, unique: Boolean, handler: CompletionHandler?) {
        // The token is logged through toPushTokenLogFormat rather than as given.
        Logger.i("[SendBirdCall] registerPushToken(${pushToken.toPushTokenLogFormat()}, unique: $unique)")
        getInstance().registerPushToken(pushToken, unique, handler)
    }

    @JvmStatic
    fun unregisterPushToken(pushToken: String, handler: CompletionHandler?) {
        Logger.i("[SendBirdCall] unregisterPushToken(${pushToken.toPushTokenLogFormat()})")
        getInstance().unregisterPushToken(pushToken, handler)
    }

    @JvmStatic
    fun unregisterAllPushTokens(handler: CompletionHandler?) {
        Logger.i("[SendBirdCall] unregisterAllPushTokens()")
        getInstance().unregisterAllPushTokens(handler)
    }

    @JvmStatic
    fun addListener(identifier: String, listener: SendBirdCallListener) {
        Logger.i("[SendBirdCall] addListener($identifier)")
        // Passes the identifier through unchanged. How a repeated identifier is handled is decided
        // by the instance.
        getInstance().addListener(identifier, listener)
    }

    @JvmStatic
    fun removeListener(identifier: String): SendBirdCallListener? {
        Logger.i("[SendBirdCall] removeListener($identifier)")
        return getInstance().removeListener(identifier)
    }

    @JvmStatic
    fun removeAllListeners() {
        Logger.i("[SendBirdCall] removeAllListeners()")
        getInstance().removeAllListener()
    }

    @JvmStatic
    fun addRecordingListener(identifier: String, listener: RecordingListener) {
        Logger.i("[SendBirdCall] addRecordingListener($identifier")
        getInstance().addRecordingListener(identifier, listener)
    }

    @JvmStatic
    fun removeRecordingListener(identifier: String): RecordingListener? {
        Logger.i("[SendBirdCall] removeRecordingListener($identifier)")
        return getInstance().removeRecordingListener(identifier)
    }

    @JvmStatic
    fun removeAllRecordingListeners() {
        Logger.i("[SendBirdCall] removeAllRecordingListeners()")
        getInstance().removeAllRecordingListeners()
    }

    // Calling
    @JvmStatic
    fun dial(params: DialParams, handler: DialHandler?): DirectCall? {
        Logger.i("[SendBirdCall] dial()")
        // Returns whatever the instance returns, including null, with no extra checks beyond the
        // init check in getInstance.
        return getInstance().dial(params, handler)
    }

    @JvmStatic
    fun handleFirebaseMessageData(data: Map<String, String>): Boolean {
        Logger.i("[SendBirdCall] handleFirebaseMessageData()")
        // The boolean comes from the instance. This wrapper adds only logging and the init check.
        return getInstance().handleFirebaseMessageData(data)
    }

    @JvmStatic
    fun handleWebhookCommand(payload: String): Boolean {
        Logger.i("[SendBirdCall] handleWebhookCommand()")
        return getInstance().handleWebhookCommand(payload)
    }

    @JvmStatic
    fun getCall(callId: String): DirectCall? {
        Logger.i("[SendBirdCall] getCall(callId: $callId)")
        // Looks up the call by callId through the instance and passes the nullable result straight
        // back.
        return getInstance().getCall(callId)
    }

    @JvmStatic
    fun createDirectCallLogListQuery(params: DirectCallLogListQuery.Params): DirectCallLogListQuery {
        Logger.i("[SendBirdCall] createDirectCallLogListQuery()")
        return getInstance().createDirectCallLogListQuery(params)
    }

    @JvmStatic
    fun updateCustomItems(callId: String, customItems: Map<String, String>, handler: CustomItemsHandler?) {
        Logger.i("[SendBirdCall] updateCustomItems(callId: $callId, customItems: $customItems, handler: $handler)")
        getInstance().updateCustomItems(callId, customItems, handler)
    }

    @JvmStatic
    fun deleteCustomItems(callId: String, customItemKeys: Set<String>, handler: CustomItemsHandler?) {
        Logger.i("[SendBirdCall] deleteCustomItems(callId: $callId, customItemKeys: $customItemKeys, handler: $handler)")
        getInstance().deleteCustomItems(callId, customItemKeys, handler)
    }

    @JvmStatic
    fun deleteAllCustomItems(callId: String, handler: CustomItemsHandler?) {
        Logger.i("[SendBirdCall] deleteAllCustomItems(callId: $callId, handler: $handler)")
        getInstance().deleteAllCustomItems(callId, handler)
    }

    @JvmStatic
    val ongoingCallCount: Int
        get() {
            Logger.i("[SendBirdCall] getOngoingCallCount()")
            // Before init, getInstance() throws the init runtime exception.
            return getInstance().ongoingCallCount
        }

    @JvmStatic
    val ongoingCalls: List<DirectCall>
        get() {
            Logger.i("[SendBirdCall] getOngoingCalls()")
            // Before init, getInstance() throws the init runtime exception.
            return getInstance().ongoingCalls
        }

    /**
     * Internal only. Like the public methods, it throws before init.
     */
    internal fun clearAllCalls() {
        getInstance().clearAllCalls()
    }

    // Room

    @JvmStatic
    fun createRoom(params: RoomParams, handler: RoomHandler?) {
        Logger.i("[SendBirdCall] createRoom(params: $params)")
        getInstance().createRoom(params, handler)
    }

    @JvmStatic
    fun getCachedRoomById(roomId: String): Room? {
        Logger.i("[SendBirdCall] getCachedRoomById(roomId: $roomId)")
        // Returns the cached Room or null directly, whereas fetchRoomById reports its result
        // through a RoomHandler.
        return getInstance().getCachedRoomById(roomId)
    }

    @JvmStatic
    fun fetchRoomById(roomId: String, handler: RoomHandler?) {
        Logger.i("[SendBirdCall] fetchRoomById(roomId: $roomId)")
        getInstance().fetchRoomById(roomId, handler)
    }
    
    @JvmStatic
    fun createRoomListQuery(params: RoomListQuery.Params): RoomListQuery {
        Logger.i("[SendBirdCall] createRoomListQuery(params: $params)")
        // Builds the query from params through the instance. Like every forwarding method here, it
        // throws if init has not succeeded.
        return getInstance().createRoomListQuery(params)
    }
}
