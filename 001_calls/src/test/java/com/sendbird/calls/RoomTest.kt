/*
 * Tests rooms end to end: creation and caching, entering video and audio-only rooms, media and
 * camera changes, video frames, audio device selection, custom items, deletion and the alive
 * timer, plus edge cases driven by push commands injected straight into RoomImpl. Side bundles a
 * client, its Room, a Heard listener registered under "test" and casts to RoomImpl internals. The
 * alice, pair and streaming builders record every client and room they make, and @After exits each
 * entered room and signs each client out. Tests that sign a client out themselves remove it from
 * clients first so it is not signed out twice.
 */
package com.sendbird.calls

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.hardware.Camera
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.RoomHandler
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.internal.command.room.ExitRoomRequest
import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.internal.model.room.RoomObject
import com.sendbird.calls.internal.room.AudioMcuParticipantManager
import com.sendbird.calls.internal.room.FullMeshParticipantManager
import com.sendbird.calls.internal.room.RoomImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCamera
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Compared against currentState.stateName of a peer connection client to tell connected endpoints
 * from closed ones.
 */
private const val CONNECTED = "PeerConnectionConnectedState"
private const val CLOSED = "PeerConnectionClosedState"

@RunWith(RobolectricTestRunner::class)
class RoomTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val clients = mutableListOf<Client>()
    private val rooms = mutableListOf<Room>()

    /** What a room's listener heard, in order. */
    private class Heard : RoomListener {
        // A copy-on-write list lets the test thread read events while listener callbacks append to
        // it.
        val events = CopyOnWriteArrayList<String>()
        override fun onRemoteParticipantEntered(participant: RemoteParticipant) { events += "entered:${participant.participantId}" }
        override fun onRemoteParticipantExited(participant: RemoteParticipant) { events += "exited:${participant.participantId}" }
        override fun onRemoteParticipantStreamStarted(participant: RemoteParticipant) { events += "stream:${participant.participantId}" }
        // Only the flag is recorded, so "video:false" matches a change from any remote
        // participant.
        override fun onRemoteVideoSettingsChanged(participant: RemoteParticipant) { events += "video:${participant.isVideoEnabled}" }
        override fun onRemoteAudioSettingsChanged(participant: RemoteParticipant) { events += "audio:${participant.isAudioEnabled}" }
        override fun onAudioDeviceChanged(currentAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>) {
            events += "device:$currentAudioDevice"
        }
        override fun onCustomItemsUpdated(updatedKeys: List<String>) { events += "updated:$updatedKeys" }
        override fun onCustomItemsDeleted(deletedKeys: List<String>) { events += "deleted:$deletedKeys" }
        override fun onDeleted() { events += "roomDeleted" }
        override fun onError(e: SendBirdException, participant: Participant?) { events += "error:${e.code}:${participant?.participantId}" }
        // Matches the exact string anywhere in the history, so an event heard earlier also
        // satisfies the wait; a repeated value needs a change in between to be a new signal.
        fun await(event: String, timeoutMs: Long = 20_000) = waitUntil(event, timeoutMs) { event in events }
    }

    private class Side(val client: Client, val room: Room) {
        /**
         * Registered when the Side is built, so events from the first enter onward are captured.
         */
        val heard = Heard().also { room.addListener("test", it) }
        /**
         * Throws while the room has not been entered.
         */
        val me get() = room.localParticipant!!
        val impl get() = room as RoomImpl
        /**
         * Valid only for video rooms; audio-only rooms use AudioMcuParticipantManager, and this
         * cast fails there.
         */
        val fm get() = impl.participantManager as FullMeshParticipantManager
        fun enter(params: EnterParams = EnterParams()) = assertNull(enterResult(params).error)
        fun enterResult(params: EnterParams = EnterParams()) =
            Outcome<Unit>().also { o -> room.enter(params) { e -> o.set(Unit, e) }; o.await("enter of ${client.userId}") }
    }

    @Before
    fun cameras() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    }

    @After
    fun signOut() {
        // Only entered rooms are exited, because exit on a room that has not been entered throws
        // ERR_PARTICIPANT_NOT_IN_ROOM.
        rooms.forEach { if (it.localParticipant != null) it.exit() }
        clients.forEach { it.signOut() }
    }

    private fun roomResult(what: String, call: (RoomHandler) -> Unit): Outcome<Room> =
        Outcome<Room>().also { o -> call { r, e -> o.set(r, e) }; o.await(what) }

    /**
     * Keeps both the returned item map and the affected-key list, so tests can check which keys an
     * update or delete touched.
     */
    private fun items(what: String, call: (CustomItemsHandler) -> Unit): Outcome<Pair<Map<String, String>?, List<String>?>> =
        Outcome<Pair<Map<String, String>?, List<String>?>>().also { o -> call { m, k, e -> o.set(m to k, e) }; o.await(what) }

    /** Alice (the SDK entry) creates a room. */
    private fun alice(type: RoomType = RoomType.SMALL_ROOM_FOR_VIDEO, items: Map<String, String> = emptyMap()): Side {
        val alice = Client.sdk(newUserId("alice")).also { clients += it }
        val room = roomResult("create") { SendBirdCall.createRoom(RoomParams(type).setCustomItems(items), it) }.value!!
        return Side(alice, room).also { rooms += room }
    }

    /** Alice creates a room; Bob (a second client) fetches it. */
    private fun pair(type: RoomType = RoomType.SMALL_ROOM_FOR_VIDEO, items: Map<String, String> = emptyMap()): Pair<Side, Side> {
        val a = alice(type, items)
        val bob = Client.second(newUserId("bob")).also { clients += it }
        val room = roomResult("fetch") { bob.main.fetchRoomById(a.room.roomId, it) }.value!!
        return a to Side(bob, room).also { rooms += room }
    }

    /** Both entered a video room and receive each other's stream. */
    private fun streaming(): Pair<Side, Side> = pair().also { (a, b) ->
        a.enter(); b.enter()
        // Waits for the stream to start in each direction, not only for the enter callbacks.
        a.heard.await("stream:${b.me.participantId}")
        b.heard.await("stream:${a.me.participantId}")
    }

    /** Waits for a frame drawn in this view (capture gives null while the view is not attached). */
    private fun SendBirdVideoView.awaitFrame(what: String): Bitmap {
        val frame = Outcome<Bitmap>()
        // pending allows one capture at a time; a null bitmap clears it so the next poll tries
        // again, and the first real bitmap completes frame.
        val pending = AtomicBoolean()
        waitUntil(what) {
            if (pending.compareAndSet(false, true)) capture { b -> if (b == null) pending.set(false) else frame.set(b, null) }
            frame.isDone
        }
        return frame.value!!
    }

    /**
     * Builds a room push with a fresh message_id and the room's id, parses it with CommandFactory
     * and hands it straight to onEvent, so no server is involved.
     */
    private fun push(room: Room, type: String, payload: String) = (room as RoomImpl).onEvent(CommandFactory.parsePushCommand(
        """{"version":1,"message_id":"${newUserId("m")}","call_type":"room","type":"$type","payload":{"room_id":"${room.roomId}",$payload}}"""
    ) as RoomPushCommand)

    /**
     * Waits by polling the clock, so the calling thread keeps whatever lock it holds.
     */
    private fun pause(ms: Long) = (System.currentTimeMillis() + ms).let { until -> waitUntil("pause") { System.currentTimeMillis() > until } }

    /**
     * Every fake participant has user "u" with audio and video on; only the id and state vary.
     */
    private fun participantJson(pid: String, state: String) =
        """{"participant_id":"$pid","user_id":"u","state":"$state","is_audio_on":true,"is_video_on":true}"""

    @Test
    fun createFetchAndCachedRoom() {
        val (a, b) = pair(items = mapOf("k" to "v"))
        // Each client keeps its own cache: the SDK entry returns Alice's instance and Bob's client
        // returns his.
        assertSame(a.room, SendBirdCall.getCachedRoomById(a.room.roomId))
        assertSame(b.room, b.client.main.getCachedRoomById(a.room.roomId))
        for (room in listOf(a.room, b.room)) {
            assertEquals(a.client.userId, room.createdBy)
            assertEquals(RoomState.OPEN, room.state)
            assertEquals(RoomType.SMALL_ROOM_FOR_VIDEO, room.type)
            assertEquals(mapOf("k" to "v"), room.customItems)
            assertTrue(room.createdAt > 0)
            assertNull(room.localParticipant)
        }
        // A repeated fetch returns the cached instance rather than a new object.
        assertSame(b.room, roomResult("fetch again") { b.client.main.fetchRoomById(a.room.roomId, it) }.value)
        val unknown = roomResult("fetch unknown") { b.client.main.fetchRoomById("no-such-room", it) }
        assertNull(unknown.value)
        // An unknown id gives ERR_INVALID_ROOM and adds nothing to the cache.
        assertEquals(SendBirdError.ERR_INVALID_ROOM, unknown.error?.code)
        assertNull(b.client.main.getCachedRoomById("no-such-room"))
    }

    @Test
    fun enterVideoRoom() {
        val (a, b) = pair()
        a.enter(); b.enter()
        val alicePid = a.me.participantId
        val bobPid = b.me.participantId
        a.heard.await("entered:$bobPid")
        a.heard.await("stream:$bobPid")
        b.heard.await("stream:$alicePid")
        assertEquals(listOf(bobPid), a.room.remoteParticipants.map { it.participantId })
        assertEquals(listOf(alicePid), b.room.remoteParticipants.map { it.participantId })
        // participants lists the local participant first, then the remote ones.
        assertEquals(listOf(alicePid, bobPid), a.room.participants.map { it.participantId })
        for (s in listOf(a, b)) {
            assertEquals(ParticipantState.CONNECTED, s.room.remoteParticipants[0].state)
            // With one remote peer, full mesh holds two clients: one sending and one receiving.
            val pccs = s.fm.getPccs()
            assertEquals(2, pccs.size)
            waitUntil("send and receive endpoints connected") { pccs.all { it!!.currentState.stateName == CONNECTED } }
        }
    }

    @Test
    fun audioOnlyRoomEnterMuteAndExit() {
        val (a, b) = pair(RoomType.LARGE_ROOM_FOR_AUDIO_ONLY)
        // Bob enters the audio-only room with video off.
        a.enter(); b.enter(EnterParams().setVideoEnabled(false))
        val bobPid = b.me.participantId
        assertEquals(RoomType.LARGE_ROOM_FOR_AUDIO_ONLY, b.room.type)
        a.heard.await("entered:$bobPid")
        assertEquals(listOf(a.me.participantId), b.room.remoteParticipants.map { it.participantId })
        for (s in listOf(a, b)) {
            // Audio-only rooms use one endpoint for the whole room, so each side has a single peer
            // connection to wait on.
            val pcc = (s.impl.participantManager as AudioMcuParticipantManager).endpoint!!.peerConnectionClient
            waitUntil("audio endpoint connected") { pcc.currentState.stateName == CONNECTED }
        }
        b.me.muteMicrophone()
        assertFalse(b.me.isAudioEnabled)
        a.heard.await("audio:false")
        assertFalse(a.room.remoteParticipants[0].isAudioEnabled)
        b.me.unmuteMicrophone()
        a.heard.await("audio:true")
        assertTrue(b.me.isAudioEnabled)
        b.room.exit()
        a.heard.await("exited:$bobPid")
        // No stream or video events may arrive in an audio-only room.
        assertTrue(a.heard.events.none { it.startsWith("stream:") || it.startsWith("video:") })
    }

    @Test
    fun exitAndExitWhenNotEntered() {
        val (a, b) = streaming()
        val bobPid = b.me.participantId
        b.room.exit()
        assertNull(b.room.localParticipant)
        a.heard.await("exited:$bobPid")
        assertTrue(a.room.remoteParticipants.isEmpty())
        // Exiting also removes the remote participant's endpoint on the other side.
        assertNull(a.fm.getEndpointByParticipantId(bobPid))
        // A second exit throws rather than doing nothing.
        assertEquals(SendBirdError.ERR_PARTICIPANT_NOT_IN_ROOM, assertThrows(SendBirdException::class.java) { b.room.exit() }.code)
        // Refetching updates Bob's Room, which now lists only Alice.
        roomResult("fetch after exit") { b.client.main.fetchRoomById(b.room.roomId, it) }
        assertEquals(listOf(a.me.participantId), b.room.participants.map { it.participantId })
    }

    @Test
    fun muteAndStopVideoSeenByOtherSide() {
        val (a, b) = pair()
        a.enter(); b.enter()
        a.heard.await("entered:${b.me.participantId}")
        // Alice's object for Bob, checked alongside Bob's own flags.
        val bobSeen = a.room.remoteParticipants[0]
        b.me.muteMicrophone()
        a.heard.await("audio:false")
        assertFalse(b.me.isAudioEnabled || bobSeen.isAudioEnabled)
        b.me.unmuteMicrophone()
        a.heard.await("audio:true")
        b.me.stopVideo()
        a.heard.await("video:false")
        assertFalse(b.me.isVideoEnabled || bobSeen.isVideoEnabled)
        b.me.startVideo()
        a.heard.await("video:true")
        assertTrue(b.me.isVideoEnabled && bobSeen.isVideoEnabled && bobSeen.isAudioEnabled)
    }

    @Test
    fun switchCamera() {
        val b = pair().second.apply { enter() }
        // The sending endpoint's client starts on the front camera, id 0 in the setup above.
        val pcc = b.fm.sendEndpoint!!.peerConnectionClient
        assertEquals(VideoDevice.Position.FRONT, pcc.currentVideoDevice?.position)
        val switched = Outcome<Unit>()
        b.me.switchCamera { e -> switched.set(Unit, e) }
        assertNull(switched.await("switch camera").error)
        assertEquals(VideoDevice.Position.BACK, pcc.currentVideoDevice?.position)
    }

    @Test
    fun videoViewsReceiveFrames() {
        val (a, b) = streaming()
        val local = SendBirdVideoView(app)
        // The local view shows Bob's own capture; the remote view below shows Alice's received
        // stream.
        b.me.videoView = local
        assertNotNull(local.awaitFrame("local frame"))
        val remote = SendBirdVideoView(app)
        b.room.remoteParticipants[0].videoView = remote
        assertNotNull(remote.awaitFrame("remote frame"))
    }

    @Test
    fun selectAudioDevice() {
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        // The same steps run for both room types, each with a new pair and a new listener.
        for (type in listOf(RoomType.SMALL_ROOM_FOR_VIDEO, RoomType.LARGE_ROOM_FOR_AUDIO_ONLY)) {
            val b = pair(type).second
            fun select(device: AudioDevice) =
                Outcome<Unit>().also { o -> b.room.selectAudioDevice(device) { e -> o.set(Unit, e) }; o.await("select $device") }.error
            // Selecting before entering fails with ERR_PARTICIPANT_NOT_IN_ROOM.
            assertEquals(SendBirdError.ERR_PARTICIPANT_NOT_IN_ROOM, select(AudioDevice.SPEAKERPHONE)?.code)
            b.enter()
            // After entering, the speakerphone is both the current device and the only available
            // one.
            b.heard.await("device:SPEAKERPHONE")
            assertEquals(setOf(AudioDevice.SPEAKERPHONE), b.room.availableAudioDevices)
            // An earpiece is not available here, so selecting it fails with
            // ERR_CHANGING_AUDIO_DEVICE.
            assertEquals(SendBirdError.ERR_CHANGING_AUDIO_DEVICE, select(AudioDevice.EARPIECE)?.code)
            // Plugging in a headset switches the room to it without any select call.
            shadowOf(audioManager).addOutputDevice(headset, true)
            b.heard.await("device:WIRED_HEADSET")
            assertEquals(AudioDevice.WIRED_HEADSET, b.room.currentAudioDevice)
            assertNull(select(AudioDevice.SPEAKERPHONE))
            assertEquals(AudioDevice.SPEAKERPHONE, b.room.currentAudioDevice)
            // Exactly three device events: the default on enter, the automatic switch to the
            // headset and the manual switch back.
            assertEquals(listOf("device:SPEAKERPHONE", "device:WIRED_HEADSET", "device:SPEAKERPHONE"), b.heard.events)
            b.room.exit()
            // Removing the headset lets the next loop start again with only the speakerphone.
            shadowOf(audioManager).removeOutputDevice(headset, true)
        }
    }

    @Test
    fun customItemsUpdateDeleteFetch() {
        val (a, b) = pair()
        a.enter(); b.enter()
        val updated = items("update") { a.room.updateCustomItems(mapOf("a" to "1", "b" to "2"), it) }
        // An update returns the full item map together with the keys it changed.
        assertEquals(mapOf("a" to "1", "b" to "2") to listOf("a", "b"), updated.value)
        b.heard.await("updated:[a, b]")
        assertEquals(mapOf("a" to "1", "b" to "2"), b.room.customItems)
        assertEquals(mapOf("a" to "1", "b" to "2"), a.room.customItems)
        // A delete returns the remaining items and the deleted keys.
        assertEquals(mapOf("b" to "2") to listOf("a"), items("delete") { a.room.deleteCustomItems(setOf("a"), it) }.value)
        b.heard.await("deleted:[a]")
        assertEquals(mapOf("b" to "2"), b.room.customItems)
        assertEquals(mapOf("b" to "2"), items("fetch") { b.room.fetchCustomItems(it) }.value?.first)
        // A null key set deletes everything: the map is empty and the list names the one key that
        // was left.
        assertEquals(emptyMap<String, String>() to listOf("b"), items("delete all") { b.room.deleteCustomItems(null, it) }.value)
        a.heard.await("deleted:[b]")
        assertTrue(a.room.customItems.isEmpty())
    }

    @Test
    fun roomDeleted() {
        val (a, b) = pair()
        a.enter(); b.enter()
        val deleted = Outcome<Unit>()
        // Deleting goes through RoomImpl; both sides must then hear onDeleted.
        a.impl.delete { e -> deleted.set(Unit, e) }
        assertNull(deleted.await("delete").error)
        b.heard.await("roomDeleted")
        a.heard.await("roomDeleted")
        for (s in listOf(a, b)) {
            assertEquals(RoomState.DELETED, s.room.state)
            assertNull(s.room.localParticipant)
            assertTrue(s.room.participants.isEmpty())
        }
        // Entering a deleted room fails with ERR_INVALID_ROOM.
        assertEquals(SendBirdError.ERR_INVALID_ROOM, b.enterResult().error?.code)
    }

    @Test
    fun aliveTimerExitsOnRepeatedErrors() {
        val a = alice().apply { enter() }
        val pid = a.me.participantId
        val start = System.currentTimeMillis()
        // Removed so @After does not sign this client out a second time.
        clients.remove(a.client)
        a.client.signOut() // from now on every alive request fails
        // The error shows up only after repeated failed alive requests, so the wait allows up to
        // 50 seconds and the elapsed time must be at least 30.
        a.heard.await("error:${SendBirdError.ERR_LOCAL_PARTICIPANT_LOST_CONNECTION}:$pid", 50_000)
        assertTrue(System.currentTimeMillis() - start >= 30_000)
        assertNull(a.room.localParticipant)
    }

    // Edge cases

    @Test
    fun customItemPushesAndRepliesOlderThanHeldAreIgnored() {
        // A push is applied only if its affected_at is not older than the one already held. Trace:
        // the push before entering leaves items empty; 100 sets x=1; 50 is dropped; 100 again sets
        // x=2; a delete with no key list leaves x and adds no event.
        val a = alice()
        fun update(at: Long, value: String) =
            push(a.room, "custom_items_update", """"custom_items":{"x":"$value"},"updated_keys":["x"],"affected_at":$at""")
        update(100, "not entered")
        assertTrue(a.room.customItems.isEmpty())
        a.enter()
        update(100, "1")
        update(50, "older")
        update(100, "2")
        push(a.room, "custom_items_delete", """"custom_items":{},"affected_at":200""") // no key list
        waitUntil("pushes heard") { a.heard.events.count { it.startsWith("updated") } == 2 }
        assertEquals(mapOf("x" to "2"), a.room.customItems)
        // Holds affected_at at Long.MAX_VALUE, so every later change counts as older.
        update(Long.MAX_VALUE, "newest")
        // The handler still receives the server's map {y=1}, but the room keeps x=newest, and no
        // event is recorded for y.
        assertEquals(mapOf("y" to "1"), items("update") { a.room.updateCustomItems(mapOf("y" to "1"), it) }.value?.first)
        assertEquals(mapOf("x" to "newest"), a.room.customItems)
        assertEquals(listOf("updated:[x]", "updated:[x]", "updated:[x]"), a.heard.events.filter { it.startsWith("updated") || it.startsWith("deleted") })
    }

    @Test
    fun errorsReachCustomItemsHandler() {
        val a = alice()
        clients.remove(a.client)
        a.client.signOut()
        // After sign-out, update, delete and fetch each give a null map, null keys and
        // USER_NOT_AUTHENTICATED to the handler.
        for (result in listOf(
            items("update") { a.room.updateCustomItems(mapOf("a" to "1"), it) },
            items("delete") { a.room.deleteCustomItems(setOf("a"), it) },
            items("fetch") { a.room.fetchCustomItems(it) }
        )) {
            assertEquals(null to null, result.value)
            assertEquals(SendBirdError.USER_NOT_AUTHENTICATED, result.error?.code)
        }
    }

    @Test
    fun lostParticipantsAreExited() {
        val (a, b) = streaming()
        val bobPid = b.me.participantId
        // A disconnect push for a remote participant removes him and fires an exit event.
        push(a.room, "participant_disconnected", """"participant":${participantJson(bobPid, "exited")}""")
        a.heard.await("exited:$bobPid")
        assertTrue(a.room.remoteParticipants.isEmpty())
        val alicePid = a.me.participantId
        // The same push for one's own participant is reported as
        // ERR_LOCAL_PARTICIPANT_LOST_CONNECTION and clears localParticipant.
        push(a.room, "participant_disconnected", """"participant":${participantJson(alicePid, "exited")}""")
        a.heard.await("error:${SendBirdError.ERR_LOCAL_PARTICIPANT_LOST_CONNECTION}:$alicePid")
        assertNull(a.room.localParticipant)
        // The server no longer knows Bob's participant: his next alive request exits him at once.
        val exited = Outcome<Unit>()
        // Sent straight through the command sender, so the server drops Bob while his Room still
        // counts him as entered.
        b.client.main.commandSender.send(ExitRoomRequest(b.room.roomId, bobPid)) { _, e -> exited.set(Unit, e) }
        assertNull(exited.await("exit on the server").error)
        b.heard.await("error:${SendBirdError.ERR_LOCAL_PARTICIPANT_LOST_CONNECTION}:$bobPid", 8_000)
        assertNull(b.room.localParticipant)
    }

    @Test
    fun repeatedEnterGivesOneParticipant() {
        val (a, b) = pair()
        val first = Outcome<Unit>()
        // The first enter is left open while a second one runs; a third follows after both finish.
        // The server must still list a single participant.
        a.room.enter(EnterParams()) { e -> first.set(Unit, e) }
        a.enter()
        assertNull(first.await("first enter").error)
        a.enter()
        roomResult("fetch") { b.client.main.fetchRoomById(a.room.roomId, it) }
        assertEquals(listOf(a.me.participantId), b.room.participants.map { it.participantId })
    }

    @Test
    fun snapshotUpdatesParticipantsAndEndpoints() {
        val (a, b) = streaming()
        val alicePid = a.me.participantId
        val bobPid = b.me.participantId
        // The snapshot holds Alice and a new "carol" but leaves out Bob.
        val snapshot = CommandFactory.gson.fromJson(
            """{"room_id":"${a.room.roomId}","state":"open","participants":[${participantJson(alicePid, "connected")},${participantJson("carol", "connected")}]}""",
            RoomObject::class.java
        )
        // Applying the snapshot exits Bob and enters Carol, and their endpoints are removed and
        // created to match.
        a.impl.update(snapshot)
        a.heard.await("exited:$bobPid")
        a.heard.await("entered:carol")
        assertNull(a.fm.getEndpointByParticipantId(bobPid))
        assertNotNull(a.fm.getEndpointByParticipantId("carol"))
        // The single remote participant, Carol, has a participantAction.
        assertNotNull(a.room.remoteParticipants.single().participantAction)
        // A DELETED snapshot fires onDeleted and clears the local participant.
        a.impl.update(RoomObject(roomId = a.room.roomId, state = RoomState.DELETED, participants = listOf(ParticipantObject(alicePid))))
        a.heard.await("roomDeleted")
        assertNull(a.room.localParticipant)
    }

    @Test
    fun closedEndpointIgnoresLateReply() {
        val a = alice().apply { enter() }
        waitUntil("send endpoint connected") { a.fm.sendEndpoint!!.peerConnectionClient.currentState.stateName == CONNECTED }
        val endpoint = synchronized(TestServer.server) { // the server answers nothing until released
            pause(300) // replies already under way arrive first
            // Carol enters and connects while the server is held, so the endpoint created for her
            // cannot get its reply yet.
            push(a.room, "participant_entered", """"participant":${participantJson("carol", "entered")}""")
            push(a.room, "participant_connected", """"participant":${participantJson("carol", "connected")}""")
            a.fm.getEndpointByParticipantId("carol")!!.also {
                pause(500) // its create request now waits at the server
                // Carol exits before that reply can arrive, which closes her endpoint.
                push(a.room, "participant_exited", """"participant":${participantJson("carol", "exited")}""")
                waitUntil("closed") { it.peerConnectionClient.currentState.stateName == CLOSED }
            }
        }
        // After the lock is released the late reply arrives; the endpoint stays closed and never
        // takes an endpointId.
        pause(1_000)
        assertNull(endpoint.endpointId)
        assertEquals(CLOSED, endpoint.peerConnectionClient.currentState.stateName)
        // Reads the endpoint's state-context executor through field; it has been shut down, so no
        // more state work can run.
        assertTrue((endpoint.field("stateContext")!!.field("executor") as ExecutorService).isShutdown)
    }
}
