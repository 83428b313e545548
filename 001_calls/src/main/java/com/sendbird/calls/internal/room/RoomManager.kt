/*
 * Caches rooms by id and keeps them current. Results of create and fetch go through
 * getOrUpdateRoom, so callers always receive the cached instance. Pushes are counted per room and
 * then handed to the cached room. After a socket connect or a successful enter, resync fetches the
 * room again and applies the result only if no push arrived in the meantime. The socket is
 * reported alive while any cached room is entered.
 */
package com.sendbird.calls.internal.room

import android.content.Context
import com.sendbird.calls.Room
import com.sendbird.calls.RoomParams
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.handler.RoomHandler
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.client.WebSocketClient
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.Request
import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.internal.command.WebSocketConnectedCommand
import com.sendbird.calls.internal.command.room.CreateRoomRequest
import com.sendbird.calls.internal.command.room.CreateRoomResponse
import com.sendbird.calls.internal.command.room.EnterRoomRequest
import com.sendbird.calls.internal.command.room.EnterRoomResponse
import com.sendbird.calls.internal.command.room.FetchRoomRequest
import com.sendbird.calls.internal.command.room.FetchRoomResponse
import com.sendbird.calls.internal.model.room.RoomObject
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps one room object per room id, routes room pushes to their room, and keeps the socket alive
 * while a room is entered.
 */
internal class RoomManager(
    private val context: Context,
    private val commandSender: CommandSender
) : WebSocketClient.AliveDelegate {
    /**
     * Entries are only added, never removed, in this class, so a room stays cached after it is
     * left.
     */
    private val rooms: MutableMap<String, RoomInternal> = ConcurrentHashMap()

    /**
     * Room pushes handled so far, per room id.
     */
    private val pushCounts: MutableMap<String, AtomicInteger> = ConcurrentHashMap()

    /**
     * Given to the rooms. The socket is connected only after the enter request is sent, so pushes
     * sent in between are lost: after a successful enter the room is fetched again.
     */
    private val roomCommandSender = object : CommandSender by commandSender {
        override fun send(request: Request, handler: ((command: Command?, e: SendBirdException?) -> Unit)?) {
            // Every request other than enter passes straight through.
            if (request !is EnterRoomRequest) return commandSender.send(request, handler)
            commandSender.send(request) { response, e ->
                handler?.invoke(response, e)
                if (response is EnterRoomResponse) rooms[response.room.roomId]?.let { resync(it) }
            }
        }
    }

    /**
     * Pushes sent while the socket was down are lost, so the entered rooms are fetched again
     * whenever it (re)connects.
     */
    internal fun getEventListener(): (Command) -> Unit = { command ->
        when (command) {
            is RoomPushCommand -> {
                // The push is counted before it is delivered, so a fetch already in flight sees
                // the new count and its reply is discarded.
                pushCounts.getOrPut(command.roomId) { AtomicInteger() }.incrementAndGet()
                rooms[command.roomId]?.onEvent(command)
            }
            is WebSocketConnectedCommand -> rooms.values.filter { it.isEntered() }.forEach { resync(it) }
        }
    }

    /**
     * A snapshot fetched while a push for the room came in may be older than that push, so it is
     * fetched again instead of applied.
     */
    private fun resync(room: RoomInternal) {
        // Example: the count is 3 when the fetch is sent. If a push arrives before the reply, the
        // count becomes 4, the snapshot is dropped and the fetch is sent again.
        val pushCount = pushCounts[room.roomId]?.get() ?: 0
        // A failed fetch, or a reply of another type, ends the resync with nothing applied.
        commandSender.send(FetchRoomRequest(room.roomId)) { response, _ ->
            val roomObject = (response as? FetchRoomResponse)?.room ?: return@send
            if ((pushCounts[room.roomId]?.get() ?: 0) == pushCount) {
                room.update(roomObject)
            } else if (room.isEntered()) {
                // A retry is made only while the room is still entered; a room that was left just
                // drops the snapshot.
                resync(room)
            }
        }
    }

    /**
     * Keeps the socket up while at least one cached room is entered.
     */
    override fun isAlive(): Boolean = rooms.values.any { it.isEntered() }

    internal fun createRoom(params: RoomParams, handler: RoomHandler?) {
        commandSender.send(CreateRoomRequest(params)) { response, e ->
            val room = (response as? CreateRoomResponse)?.room?.let { getOrUpdateRoom(it) }
            onRoomResult(room, e, handler)
        }
    }

    /**
     * Returns only what is cached, without sending a request, and null for an unknown id.
     */
    internal fun getCachedRoomById(roomId: String): Room? = rooms[roomId]

    internal fun fetchRoomById(roomId: String, handler: RoomHandler?) {
        // An empty id is reported to the handler without sending any request.
        if (roomId.isEmpty()) {
            SendBirdCall.runOnThreadOption { handler?.onResult(null, SendBirdException.getSendBirdException("roomId")) }
            return
        }
        commandSender.send(FetchRoomRequest(roomId)) { response, e ->
            val room = (response as? FetchRoomResponse)?.room?.let { getOrUpdateRoom(it) }
            onRoomResult(room, e, handler)
        }
    }

    /**
     * A room already cached is updated and returned as the same instance; otherwise a new one is
     * cached.
     */
    internal fun getOrUpdateRoom(roomObject: RoomObject): Room {
        // The lookup and the insert share one lock, so two replies for a new room cannot create
        // two instances. The early return hands back the new room without updating it, since it
        // was just built from this object.
        val cached = synchronized(rooms) {
            rooms[roomObject.roomId] ?: return RoomImpl(context, roomCommandSender, roomObject).also { rooms[it.roomId] = it }
        }
        // The update runs outside the lock.
        cached.update(roomObject)
        return cached
    }

    private fun onRoomResult(room: Room?, e: SendBirdException?, handler: RoomHandler?) {
        Logger.v("[RoomManager] onRoomResult(room: ${room?.roomId}, e: $e)")
        // Having a room means success, and no error is passed. Without a room, the request's error
        // is passed or, if there was none, a wrong-response error.
        val error = if (room == null) e ?: SendBirdException.getSendBirdException(SendBirdError.ERR_WRONG_RESPONSE) else null
        SendBirdCall.runOnThreadOption { handler?.onResult(room, error) }
    }
}
