/*
 * Keeps a client-side copy of one room: its state, participants, custom items and registered
 * listeners. `enter` sends a request and, on success, installs the local participant, merges the
 * returned room snapshot through `update`, creates a participant manager for the room type and
 * starts a keep-alive timer. Server pushes arrive in `onEvent`, which changes
 * `participantCollection`, tells the participant manager and forwards callbacks to listeners
 * through `SendBirdCall.runOnThreadOption`. A non-null `participantManager` means "entered". Exit,
 * disconnect, keep-alive failure and room deletion all tear that down through
 * `onLocalParticipantExited`. Custom items are replaced only by data whose `affectedAt` is not
 * older than the cached copy.
 */
package com.sendbird.calls.internal.room

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.sendbird.calls.AudioDevice
import com.sendbird.calls.EnterParams
import com.sendbird.calls.LocalParticipant
import com.sendbird.calls.Participant
import com.sendbird.calls.ParticipantState
import com.sendbird.calls.RemoteParticipant
import com.sendbird.calls.RoomListener
import com.sendbird.calls.RoomState
import com.sendbird.calls.RoomType
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.internal.command.room.DeleteRoomRequest
import com.sendbird.calls.internal.command.room.DeleteRoomResponse
import com.sendbird.calls.internal.command.room.EnterRoomRequest
import com.sendbird.calls.internal.command.room.EnterRoomResponse
import com.sendbird.calls.internal.command.room.ExitRoomRequest
import com.sendbird.calls.internal.command.room.RoomAliveRequest
import com.sendbird.calls.internal.command.room.RoomDeleteCustomItemsPushCommand
import com.sendbird.calls.internal.command.room.RoomDeleteCustomItemsRequest
import com.sendbird.calls.internal.command.room.RoomDeleteCustomItemsResponse
import com.sendbird.calls.internal.command.room.RoomFetchCustomItemsRequest
import com.sendbird.calls.internal.command.room.RoomFetchCustomItemsResponse
import com.sendbird.calls.internal.command.room.RoomUpdateCustomItemsPushCommand
import com.sendbird.calls.internal.command.room.RoomUpdateCustomItemsRequest
import com.sendbird.calls.internal.command.room.RoomUpdateCustomItemsResponse
import com.sendbird.calls.internal.command.room.event.ParticipantAudioStatusChangedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantConnectedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantDisconnectedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantEnteredPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantExitedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantVideoStatusChangedPushCommand
import com.sendbird.calls.internal.command.room.event.RoomDeletedPushCommand
import com.sendbird.calls.internal.model.room.RoomObject
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.removeIfExists
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.schedule

internal class RoomImpl(
    private val context: Context,
    private val commandSender: CommandSender,
    roomObject: RoomObject
) : RoomInternal {
    override val roomId: String = roomObject.roomId
    override val createdAt: Long = roomObject.createdAt
    override val createdBy: String = roomObject.createdBy
    override var state: RoomState = roomObject.state
    override val type: RoomType = RoomType.from(roomObject.roomType)

    internal var updatedAt = roomObject.updatedAt
    internal var deletedBy = roomObject.deletedBy
    /**
     * Starts from the snapshot's `updatedAt`, not a deletion time. `update` and `onRoomDeleted`
     * overwrite it once the room is deleted.
     */
    internal var deletedAt = roomObject.updatedAt
    /**
     * Seeded with the snapshot's participants, so remote participants are known before `enter`
     * succeeds.
     */
    internal val participantCollection = ParticipantCollection(roomObject.participants)
    /**
     * Set only by a successful `enter` and cleared by `onLocalParticipantExited`; `isEntered`
     * reads its nullness.
     */
    internal var participantManager: ParticipantManager? = null
    /**
     * Keyed by the caller's identifier, so adding with an existing identifier replaces the earlier
     * listener. Being concurrent, it can be iterated inside `runOnThreadOption` blocks while other
     * threads add or remove listeners.
     */
    private val roomListeners: MutableMap<String, RoomListener> = ConcurrentHashMap()

    override val localParticipant: LocalParticipant?
        get() = participantCollection.localParticipant
    override val remoteParticipants: List<RemoteParticipant>
        get() = participantCollection.getRemoteParticipants()
    override val participants: List<Participant>
        get() = participantCollection.getParticipants()
    override val currentAudioDevice: AudioDevice?
        get() = participantManager?.getCurrentAudioDevice()
    override val availableAudioDevices: Set<AudioDevice>
        get() = participantManager?.getAvailableAudioDevices() ?: emptySet()
    /**
     * Returns a copy, so callers cannot change the cache; a null cache reads as an empty map.
     */
    override val customItems: Map<String, String>
        get() = _customItems?.toMap() ?: emptyMap()

    /**
     * Set before the enter request is sent and cleared in its callback, so a second `enter` during
     * that window does not send a duplicate request.
     */
    private val isEntering = AtomicBoolean(false)
    /**
     * Handed to every participant manager `createParticipantManager` builds; a remote participant
     * being attached is reported to listeners as a stream start.
     */
    private val participantManagerListener = object : ParticipantManagerListener {
        override fun onAttached(participant: RemoteParticipant) {
            dispatchParticipantEvent(ParticipantEventType.STREAM_STARTED, participant)
        }

        override fun onAudioDeviceChanged(
            selectedAudioDevice: AudioDevice?,
            availableAudioDevices: Set<AudioDevice>
        ) {
            // Unlike participant events, audio device changes reach listeners without checking
            // `isEntered`.
            SendBirdCall.runOnThreadOption {
                roomListeners.values.forEach { it.onAudioDeviceChanged(selectedAudioDevice, availableAudioDevices) }
            }
        }
    }
    private var aliveTimer: Timer? = null
    /**
     * Starting at the smallest `Long` lets the first `setCustomItems` call succeed whatever its
     * `affectedAt` is.
     */
    private var customItemsUpdatedAt: Long = Long.MIN_VALUE
    private var _customItems: MutableMap<String, String>? = roomObject.customItems?.toMutableMap()

    /**
     * Makes `isEntered` true without a participant manager, so event dispatch can be exercised
     * without entering.
     */
    @VisibleForTesting
    internal var markAsEntered = false

    private companion object {
        private const val ALIVE_INTERVAL = 5 * 1000L // 5s
        /**
         * A failure count, not a retry budget. The timer stops after eight consecutive failed
         * keep-alives. With ticks every 5 s from time 0, that is the ticks at 0 through 35 s if
         * each response returns before the next tick.
         */
        private const val ALIVE_RETRY_COUNT = 8
    }

    enum class ParticipantEventType {
        ENTERED, EXITED, STREAM_STARTED, AUDIO, VIDEO
    }

    /**
     * An enter that is already in progress or already done reports success (a null error) to the
     * handler at once, without waiting for the pending request.
     */
    override fun enter(params: EnterParams, handler: CompletionHandler?) {
        Logger.i("[${tag()}] enter(params: $params)")
        if (isEntering.get()) {
            SendBirdCall.runOnThreadOption { handler?.onResult(null) }
            return
        }
        if (isEntered()) {
            SendBirdCall.runOnThreadOption { handler?.onResult(null) }
            return
        }
        isEntering.set(true)
        val request = EnterRoomRequest(roomId, params.audioEnabled, params.videoEnabled)
        // The local participant is stored before `update` runs, so `update` matches its id and
        // does not insert it as a remote. The manager is created after `update`, so that merge
        // notifies no manager. Because `isEntered` is still false during the merge unless
        // `markAsEntered` is set, it also dispatches no entered events.
        commandSender.send(request) { response, e ->
            isEntering.set(false)
            if (response is EnterRoomResponse) {
                val localParticipant = response.localParticipant.toLocalParticipant()
                Logger.v("[${tag()}] enter() succeeded. localParticipantId: ${localParticipant.participantId}")
                participantCollection.localParticipant = localParticipant
                update(response.room)
                participantManager = createParticipantManager(localParticipant, type)
                participantManager?.onLocalParticipantEntered(localParticipant)
                startAliveTimer(roomId, localParticipant.participantId)
            }
            // The handler gets `e` even when the response has an unexpected type; in that case no
            // local state changes.
            SendBirdCall.runOnThreadOption { handler?.onResult(e) }
        }
        // Runs on every enter that passes the guards, right after the request is queued.
        commandSender.connectWebSocket()
    }

    /**
     * Sends the exit request with no callback and tears down local state at once. `byError` is
     * false, so listeners get no error. Throws `ERR_PARTICIPANT_NOT_IN_ROOM` when there is no
     * local participant, including after a second `exit`.
     */
    @Throws(SendBirdException::class)
    override fun exit() {
        Logger.i("[${tag()}] exit()")
        val localParticipant = participantCollection.localParticipant
        if (localParticipant != null) {
            val request = ExitRoomRequest(roomId, localParticipant.participantId)
            commandSender.send(request, null)
            onLocalParticipantExited(false)
        } else {
            val e = SendBirdException.getSendBirdException(SendBirdError.ERR_PARTICIPANT_NOT_IN_ROOM)
            Logger.e("[${tag()}] exit() failed. $e")
            throw e
        }
    }

    override fun addListener(identifier: String, listener: RoomListener) {
        // An empty identifier is silently ignored.
        if (identifier.isNotEmpty()) {
            roomListeners[identifier] = listener
        }
    }

    override fun removeListener(identifier: String): RoomListener? {
        // An empty identifier removes nothing and returns null.
        return if (identifier.isNotEmpty()) {
            roomListeners.remove(identifier)
        } else {
            null
        }
    }

    override fun removeAllListeners() {
        roomListeners.clear()
    }

    override fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?) {
        Logger.v("[${tag()}] selectAudioDevice(audioDevice: $audioDevice)")
        // Copied into a local so the null check holds even if another thread clears the field in
        // between.
        val participantManager = participantManager
        if (participantManager == null) {
            SendBirdCall.runOnThreadOption { handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERR_PARTICIPANT_NOT_IN_ROOM)) }
            return
        }
        participantManager.selectAudioDevice(audioDevice, handler)
    }

    /**
     * The local cache is replaced only when there is no error, the result is non-null and
     * `setCustomItems` accepts its timestamp. The handler still gets the server result and updated
     * keys even if the cache rejected them as stale. An unexpected response type yields nulls plus
     * `e`.
     */
    override fun updateCustomItems(customItems: Map<String, String>, handler: CustomItemsHandler?) {
        Logger.i("${tag()}updateCustomItems(customItems: $customItems, handler: $handler)")
        val request = RoomUpdateCustomItemsRequest(roomId, customItems)
        commandSender.send(request) { response, e ->
            if (response is RoomUpdateCustomItemsResponse) {
                val result = response.customItems
                val affectedKeys = response.updatedKeys
                val affectedAt = response.affectedAt
                if (e == null && result != null) {
                    setCustomItems(result, affectedAt)
                }
                SendBirdCall.runOnThreadOption { handler?.onResult(result, affectedKeys, e) }
            } else {
                SendBirdCall.runOnThreadOption { handler?.onResult(null, null, e) }
            }
        }
    }

    /**
     * `customItemKeys` may be null and is passed to the request as is. Caching and handler results
     * follow the same rules as `updateCustomItems`, with the deleted keys reported as the affected
     * keys.
     */
    override fun deleteCustomItems(customItemKeys: Set<String>?, handler: CustomItemsHandler?) {
        Logger.i("${tag()}deleteCustomItems(customItemKeys: $customItemKeys, handler: $handler)")
        val request = RoomDeleteCustomItemsRequest(roomId, customItemKeys)
        commandSender.send(request) { response, e ->
            if (response is RoomDeleteCustomItemsResponse) {
                val result = response.customItems
                val affectedKeys = response.deletedKeys
                val affectedAt = response.affectedAt
                if (e == null && result != null) {
                    setCustomItems(result, affectedAt)
                }
                SendBirdCall.runOnThreadOption { handler?.onResult(result, affectedKeys, e) }
            } else {
                SendBirdCall.runOnThreadOption { handler?.onResult(null, null, e) }
            }
        }
    }

    /**
     * A fetch reports no affected keys. A successful, non-null result refreshes the cache unless
     * it is older than the cached data.
     */
    override fun fetchCustomItems(handler: CustomItemsHandler?) {
        Logger.i("${tag()}fetchCustomItems(handler: $handler)")
        val request = RoomFetchCustomItemsRequest(roomId)
        commandSender.send(request) { response, e ->
            if (response is RoomFetchCustomItemsResponse) {
                val result = response.customItems
                val affectedAt = response.affectedAt
                if (e == null && result != null) {
                    setCustomItems(result, affectedAt)
                }
                SendBirdCall.runOnThreadOption { handler?.onResult(result, null, e) }
            } else {
                SendBirdCall.runOnThreadOption { handler?.onResult(null, null, e) }
            }
        }
    }

    override fun onEvent(command: RoomPushCommand) {
        Logger.v("[${tag()}] onEvent(command: ${command.javaClass.simpleName})")

        when (command) {
            is ParticipantEnteredPushCommand -> {
                // A null return means the participant was already known, so its stored data is
                // refreshed instead, with no manager notice and no entered event.
                val participant = participantCollection.insertRemoteParticipant(command.participant)
                if (participant != null) {
                    participantManager?.onRemoteParticipantEntered(participant)
                    dispatchParticipantEvent(ParticipantEventType.ENTERED, participant)
                } else {
                    participantCollection.updateRemoteParticipant(command.participant)
                }
            }

            is ParticipantExitedPushCommand -> {
                // An exit for an unknown participant is dropped without notifying anyone.
                val participant = participantCollection.removeRemoteParticipant(command.participant) ?: return
                onRemoteParticipantExited(participant)
            }

            is ParticipantConnectedPushCommand -> {
                val participant = participantCollection.updateRemoteParticipant(command.participant)
                if (participant != null) {
                    participantManager?.onRemoteParticipantConnected(participant)
                }
            }

            is ParticipantAudioStatusChangedPushCommand -> {
                val participant = participantCollection.updateRemoteParticipant(command.participant)
                if (participant != null) {
                    dispatchParticipantEvent(ParticipantEventType.AUDIO, participant)
                } else {
                    Logger.v("[${tag()}] Failed to update remote participant because it doesn't exist.")
                }
            }

            is ParticipantVideoStatusChangedPushCommand -> {
                val participant = participantCollection.updateRemoteParticipant(command.participant)
                if (participant != null) {
                    dispatchParticipantEvent(ParticipantEventType.VIDEO, participant)
                } else {
                    Logger.v("[${tag()}] Failed to update remote participant because it doesn't exist.")
                }
            }

            is ParticipantDisconnectedPushCommand -> {
                // When there is no local participant, the id comparison fails and the command is
                // handled as a remote disconnect. A local disconnect updates the local
                // participant, then tears down with `byError` true, so listeners get
                // `ERR_LOCAL_PARTICIPANT_LOST_CONNECTION`.
                if (command.participant.participantId == participantCollection.localParticipant?.participantId) {
                    participantCollection.localParticipant?.update(command.participant)
                    onLocalParticipantExited(true)
                    stopAliveTimer()
                } else {
                    val participant = participantCollection.removeRemoteParticipant(command.participant) ?: return
                    onRemoteParticipantExited(participant)
                }
            }

            is RoomUpdateCustomItemsPushCommand -> {
                // Custom item pushes are ignored entirely before entering, so the cache is not
                // touched either.
                if (!isEntered()) return

                // A push without a key list is dropped before any cache change.
                val updatedKeys = (command.updatedKeys?.toList()) ?: return
                // A stale push (older `affectedAt`) leaves the cache alone, and listeners hear
                // nothing.
                val updated = setCustomItems(command.customItems, command.affectedAt)
                if (updated) {
                    SendBirdCall.runOnThreadOption {
                        roomListeners.values.forEach { it.onCustomItemsUpdated(updatedKeys) }
                    }
                }
            }

            is RoomDeleteCustomItemsPushCommand -> {
                if (!isEntered()) return

                val deletedKeys = (command.deletedKeys?.toList()) ?: return
                val updated = setCustomItems(command.customItems, command.affectedAt)
                if (updated) {
                    SendBirdCall.runOnThreadOption {
                        roomListeners.values.forEach { it.onCustomItemsDeleted(deletedKeys) }
                    }
                }
            }

            is RoomDeletedPushCommand -> {
                // `onRoomDeleted` ignores repeats, so a push after a local delete or a snapshot
                // showing deletion has no further effect.
                onRoomDeleted(command.deletedBy, command.deletedAt)
            }
        }
    }

    /**
     * Merges a server snapshot. Room fields are copied, the local participant is refreshed by id,
     * and each remote is inserted or updated. Remotes missing from the snapshot are removed.
     * Example: with remotes A and B held and a snapshot listing B and C, B is updated, C is
     * inserted with an entered event, and A is removed with an exited event.
     */
    override fun update(roomObject: RoomObject) {
        Logger.v("[${tag()}] update() roomId: $roomId")

        updatedAt = roomObject.updatedAt
        // Checked before `state` is overwritten so the OPEN to DELETED transition is seen once and
        // runs the full deletion teardown and `onDeleted` dispatch.
        if (state == RoomState.OPEN && roomObject.state == RoomState.DELETED) {
            onRoomDeleted(roomObject.deletedBy, roomObject.updatedAt)
        }
        state = roomObject.state
        deletedBy = roomObject.deletedBy
        if (state == RoomState.DELETED) {
            deletedAt = roomObject.updatedAt
        }

        // Starts as every current remote. Each one the snapshot also lists is struck off, so what
        // remains is the set to remove.
        val removedParticipants = participantCollection.getRemoteParticipants().toMutableList()
        roomObject.participants.forEach { participant ->
            if (participant.participantId == participantCollection.localParticipant?.participantId) {
                participantCollection.localParticipant?.update(participant)
            } else {
                val inserted = participantCollection.insertRemoteParticipant(participant)
                if (inserted == null) {
                    val updatedParticipant = participantCollection.updateRemoteParticipant(participant) ?: return@forEach
                    removedParticipants.removeIfExists { it.participantId == updatedParticipant.participantId }
                    // A known participant that is now connected is reported to the manager as
                    // connected again on every merge where it is connected.
                    if (updatedParticipant.state == ParticipantState.CONNECTED) participantManager?.onRemoteParticipantConnected(updatedParticipant)
                } else {
                    participantManager?.onRemoteParticipantEntered(inserted)
                    // A newly seen participant is first registered with the manager and then, if
                    // already connected, reported as connected, keeping the same order as separate
                    // entered and connected pushes.
                    if (inserted.state == ParticipantState.CONNECTED) participantManager?.onRemoteParticipantConnected(inserted)
                    dispatchParticipantEvent(ParticipantEventType.ENTERED, inserted)
                }
            }
        }
        // Removal goes through `onRemoteParticipantExited`, so the manager is told and listeners
        // get an exited event when entered.
        removedParticipants.forEach {
            val removed = participantCollection.removeRemoteParticipant(it) ?: return@forEach
            onRemoteParticipantExited(removed)
        }
    }

    override fun isEntered(): Boolean {
        return participantManager != null || markAsEntered
    }

    /**
     * The `RoomContext` shares this room's `participantCollection`, so the manager and the room
     * see the same participant objects.
     */
    private fun createParticipantManager(localParticipant: LocalParticipant, roomType: RoomType): ParticipantManager {
        val roomContext = RoomContext(context, commandSender, roomId, localParticipant, participantCollection)
        return when (roomType) {
            RoomType.LARGE_ROOM_FOR_AUDIO_ONLY -> {
                AudioMcuParticipantManager(roomContext, participantManagerListener)
            }
            RoomType.SMALL_ROOM_FOR_VIDEO -> {
                FullMeshParticipantManager(roomContext, participantManagerListener)
            }
        }
    }

    private fun dispatchParticipantEvent(eventType: ParticipantEventType, participant: RemoteParticipant) {
        Logger.v("[${tag()}] dispatchParticipantEvent(eventType: $eventType, participant: ${participant.participantId})")
        // Participant events are dropped rather than queued while not entered; nothing replays
        // them after a later `enter`.
        if (!isEntered()) {
            Logger.v("[${tag()}] dispatchParticipantEvent(). Not entered yet.")
            return
        }
        SendBirdCall.runOnThreadOption {
            roomListeners.values.forEach {
                when (eventType) {
                    ParticipantEventType.ENTERED -> it.onRemoteParticipantEntered(participant)
                    ParticipantEventType.EXITED -> it.onRemoteParticipantExited(participant)
                    ParticipantEventType.STREAM_STARTED -> it.onRemoteParticipantStreamStarted(participant)
                    ParticipantEventType.AUDIO -> it.onRemoteAudioSettingsChanged(participant)
                    ParticipantEventType.VIDEO -> it.onRemoteVideoSettingsChanged(participant)
                }
            }
        }
    }

    /**
     * Unlike participant events, errors are sent without checking `isEntered`.
     */
    private fun dispatchErrorEvent(e: SendBirdException, participant: Participant?) {
        Logger.v("[${tag()}] dispatchErrorEvent(e: $e, participant: ${participant?.participantId})")
        SendBirdCall.runOnThreadOption {
            roomListeners.values.forEach { it.onError(e, participant) }
        }
    }

    /**
     * Synchronized and a no-op once the state is DELETED, so concurrent paths (push, snapshot,
     * keep-alive, `delete`) run the teardown at most once. The defaults are used by the keep-alive
     * path. There `deletedAt` is 0, so `updatedAt` keeps its old value.
     */
    @Synchronized
    private fun onRoomDeleted(deletedBy: String = "", deletedAt: Long = 0L) {
        if (state == RoomState.DELETED) {
            Logger.v("[${tag()}] onRoomDeleted() room has already been deleted.")
            return
        }
        Logger.v("[${tag()}] onRoomDeleted()")
        // Captured before `onLocalParticipantExited` clears the manager. Otherwise `isEntered`
        // would always read false and `onDeleted` would never fire.
        val isEntered = isEntered()
        state = RoomState.DELETED
        this.deletedBy = deletedBy
        this.deletedAt = deletedAt
        updatedAt = if (deletedAt > 0L) deletedAt else updatedAt
        // `byError` is false, so deletion produces `onDeleted` only, not a lost-connection error
        // as well.
        onLocalParticipantExited(false)
        participantCollection.clearAll()
        if (isEntered) {
            SendBirdCall.runOnThreadOption {
                roomListeners.values.forEach { it.onDeleted() }
            }
        }
    }

    /**
     * Returns early when there is no local participant, so a second call does nothing. The manager
     * is notified before it is dropped, and the error event goes out after teardown, still
     * carrying the removed participant.
     */
    internal fun onLocalParticipantExited(byError: Boolean) {
        Logger.v("[${tag()}] onLocalParticipantExited() localParticipant: ${localParticipant}")
        val localParticipant = participantCollection.localParticipant ?: return
        participantManager?.onLocalParticipantExited(localParticipant)
        participantManager = null
        participantCollection.localParticipant = null
        stopAliveTimer()
        if (byError) {
            dispatchErrorEvent(SendBirdException.getSendBirdException(SendBirdError.ERR_LOCAL_PARTICIPANT_LOST_CONNECTION), localParticipant)
        }
    }

    private fun onRemoteParticipantExited(participant: RemoteParticipant) {
        Logger.v("[${tag()}] onRemoteParticipantExited(participant: $participant)")
        // The manager is told before listeners so its own cleanup for the participant runs first.
        participantManager?.onRemoteParticipantExited(participant)
        dispatchParticipantEvent(ParticipantEventType.EXITED, participant)
    }

    /**
     * Any earlier timer is cancelled first, so only one keep-alive loop runs. With a delay of 0
     * the first keep-alive goes out immediately, and the timer thread is not a daemon.
     * `retryCounter` lives in this closure, so each new timer starts counting from zero.
     */
    private fun startAliveTimer(roomId: String, participantId: String) {
        Logger.v("[${tag()}] startAliveTimer(roomId: $roomId, participantId: $participantId)")
        var retryCounter = 0
        aliveTimer?.cancel()
        aliveTimer = Timer("AliveTimer", false).apply {
            schedule(
                delay = 0L,
                period = ALIVE_INTERVAL
            ) {
                val request = RoomAliveRequest(roomId, participantId)
                commandSender.send(request) { _, e ->
                    if (e != null) {
                        // Every error counts, but only three outcomes act on the count. An invalid
                        // room means the room was deleted. An invalid participant id, or the
                        // eighth failure in a row, means the local participant lost its
                        // connection.
                        retryCounter++
                        if (e.code == SendBirdError.ERR_INVALID_ROOM) {
                            onRoomDeleted()
                            // `onRoomDeleted` stops the timer only through the local participant
                            // teardown, so this call also covers a room with no local participant
                            // left.
                            stopAliveTimer()
                        } else if (e.code == SendBirdError.ERR_INVALID_PARTICIPANT_ID ||
                            (retryCounter >= ALIVE_RETRY_COUNT)
                        ) {
                            onLocalParticipantExited(true)
                            stopAliveTimer()
                        }
                    } else {
                        // Any success resets the count, so only consecutive failures reach the
                        // limit.
                        retryCounter = 0
                    }
                }
            }
        }
    }

    internal fun stopAliveTimer() {
        Logger.v("[${tag()}] stopAliveTimer()")
        aliveTimer?.cancel()
        aliveTimer = null
    }

    /**
     * Rejects only data strictly older than the cache. Example: with the cache at 100, data at 90
     * returns false and at 100 returns true. A null map clears the cache, which then reads as
     * empty.
     */
    private fun setCustomItems(customItems: Map<String, String>?, affectedAt: Long): Boolean {
        if (customItemsUpdatedAt > affectedAt) return false

        _customItems = customItems?.toMutableMap()
        customItemsUpdatedAt = affectedAt
        return true
    }

    private fun tag(): String {
        return "${RoomImpl::class.simpleName}, $this"
    }

    @VisibleForTesting
    internal fun delete(handler: CompletionHandler?) {
        val request = DeleteRoomRequest(roomId)
        commandSender.send(request) { response, e ->
            if (e == null) {
                onRoomDeleted(
                    deletedBy = (response as? DeleteRoomResponse)?.room?.deletedBy ?: "",
                    deletedAt = (response as? DeleteRoomResponse)?.room?.updatedAt ?: 0L
                )
            }
            SendBirdCall.runOnThreadOption { handler?.onResult(e) }
        }
    }
}
