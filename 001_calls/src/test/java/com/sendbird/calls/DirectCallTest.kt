/*
 * Robolectric end-to-end tests of direct calls between alice, signed in through the SendBirdCall
 * entry point, and bob, signed in on a second client, both against the shared TestServer. setUp
 * grants camera permission, registers a front and a back camera, and signs both users in; tearDown
 * signs out every client collected in clients. Helpers dial and wait for ringing (ring), accept
 * and wait until both sides report connected (accept, connect), and turn callback APIs into
 * awaited outcomes (code, capture). Call state is observed as strings in each Client's events
 * list, and every global Option or listener a test changes is restored in finally.
 */
package com.sendbird.calls

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.SoundPool
import com.sendbird.calls.handler.CaptureVideoViewHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.DirectCallListener
import com.sendbird.calls.handler.RecordingListener
import com.sendbird.calls.handler.SendBirdCallListener
import com.sendbird.calls.internal.SendBirdCallMain
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.webrtc.CameraSessionHelper
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.audio.JavaAudioDeviceModule.AudioSamples

@RunWith(RobolectricTestRunner::class)
class DirectCallTest {
    /**
     * Gives each test a fresh directory for recording output, removed when the test ends.
     */
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Every Client a test creates goes here, including ones made inside the test body, so tearDown
     * signs it out.
     */
    private val clients = mutableListOf<Client>()
    private lateinit var alice: Client
    private lateinit var bob: Client
    private val app get() = RuntimeEnvironment.getApplication()

    /** The two ends of one call. */
    private class Ends(val a: DirectCall, val b: DirectCall)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Camera 0 faces front and camera 1 faces back; the camera tests depend on these ids.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        alice = Client.sdk(newUserId("alice")).also { clients += it }
        bob = Client.second(newUserId("bob")).also { clients += it }
    }

    @After
    fun tearDown() {
        clients.forEach { it.signOut() }
    }

    /** Alice dials Bob and waits until it rings on Bob's side. */
    private fun ring(video: Boolean = false, options: CallOptions = CallOptions(), items: Map<String, String>? = null, to: Client = bob): Ends {
        // Counts the calls already ringing, so the wait ends on a new call even when to has rung
        // earlier in the test.
        val rung = to.ringing.size
        val dialed = Outcome<DirectCall>()
        val params = DialParams(to.userId).setVideoCall(video).setCallOptions(options).setCustomItems(items)
        val a = SendBirdCall.dial(params) { c, e -> dialed.set(c, e) }!!
        // Alice's listener goes on the returned call so that her events list records its state
        // changes.
        a.setListener(alice.listener())
        // dial returns the call at once, and its completion hands back the same call.
        assertEquals(a, dialed.await("dial").value)
        waitUntil("ringing") { to.ringing.size > rung }
        return Ends(a, to.ringing.last())
    }

    private fun Ends.accept(options: CallOptions = CallOptions(), by: Client = bob): Ends = also {
        // Counts alice's connected events first, so a call that connected earlier in the test
        // cannot satisfy the wait.
        val connected = alice.events.count { it == "connected" }
        b.accept(AcceptParams().setCallOptions(options))
        waitUntil("connected on both") { alice.events.count { it == "connected" } > connected && "connected" in by.events }
    }

    private fun connect(video: Boolean = false) = ring(video).accept()

    private fun ended(vararg calls: DirectCall) = waitUntil("ended") { calls.all { it.isEnded } }

    private fun pause(ms: Long) = (System.currentTimeMillis() + ms).let { t -> waitUntil("$ms ms") { System.currentTimeMillis() > t } }

    /** The error code a handler got, or null. */
    private fun code(what: String, action: (CompletionHandler) -> Unit): Int? =
        Outcome<Unit>().also { o -> action(CompletionHandler { e -> o.set(Unit, e) }) }.await(what).error?.code

    private fun capture(what: String, action: (CaptureVideoViewHandler) -> Unit): Outcome<Bitmap> =
        Outcome<Bitmap>().also { o -> action(CaptureVideoViewHandler { b, e -> o.set(b, e) }) }.await(what)

    /**
     * Captures a view and returns its middle pixel; tests compare these values to tell which
     * picture a view shows.
     */
    private fun centre(call: DirectCall, local: Boolean): Int {
        val bitmap = capture("capture") { if (local) call.captureLocalVideoView(it) else call.captureRemoteVideoView(it) }.value!!
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    /**
     * Casts to DirectCallImpl and fails if the call has no active peer connection.
     */
    private val DirectCall.pcc get() = (this as DirectCallImpl).activePeerConnectionClient!!

    /**
     * Registers AAC and H.264 encoders with Robolectric's MediaCodec shadow; each has 64 KB
     * buffers and copies its input straight to its output, so recording can write a file.
     */
    private fun encoders() {
        val copy = ShadowMediaCodec.CodecConfig(65536, 65536) { i, o -> o.put(i) }
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", copy)
        ShadowMediaCodec.addEncoder("video/avc", copy)
    }

    @Test
    fun dialAcceptEnd() {
        val ringing = ring()
        // While ringing, alice's side counts only her call as ongoing, and bob's instance lists
        // only its own end.
        assertEquals(listOf(ringing.a) to 1, SendBirdCall.ongoingCalls to SendBirdCall.ongoingCallCount)
        assertEquals(listOf(ringing.b), bob.main.ongoingCalls)
        val c = ringing.accept()
        assertEquals(listOf(c.a) to 1, SendBirdCall.ongoingCalls to SendBirdCall.ongoingCallCount)
        assertSame(c.a, SendBirdCall.getCall(c.a.callId!!))
        assertEquals(c.a.callId, c.b.callId)
        assertEquals(alice.userId, c.b.caller?.userId)
        assertEquals(bob.userId, c.a.remoteUser?.userId)
        assertEquals(DirectCallUserRole.CALLEE, c.b.myRole)
        // Bob's events show established and then connected, with nothing in between.
        assertEquals(listOf("established", "connected"), bob.events)
        assertTrue(c.a.isOngoing && c.b.isOngoing)
        c.a.end()
        ended(c.a, c.b)
        waitUntil("ended events") { "ended" in alice.events && "ended" in bob.events }
        for (call in listOf(c.a, c.b)) {
            assertEquals(DirectCallEndResult.COMPLETED, call.endResult)
            val log = call.callLog!!
            assertEquals(DirectCallEndResult.COMPLETED, log.endResult)
            assertEquals(c.a.callId, log.callId)
            // Alice ended the call, so both sides name her as endedBy and record COMPLETED.
            assertEquals(alice.userId, call.endedBy?.userId)
            assertEquals(call.myRole, log.myRole)
            assertTrue(log.startedAt > 0 && call.startedAt > 0 && call.duration >= 0)
        }
        assertEquals(0, SendBirdCall.ongoingCallCount)
    }

    @Test
    fun decline() {
        val c = ring()
        c.b.end()
        ended(c.a, c.b)
        listOf(c.a, c.b).forEach {
            assertEquals(DirectCallEndResult.DECLINED, it.endResult)
            assertEquals(bob.userId, it.endedBy?.userId)
            assertEquals(0L, it.duration)
        }
    }

    @Test
    fun cancel() {
        val c = ring()
        c.a.end()
        ended(c.a, c.b)
        listOf(c.a, c.b).forEach {
            assertEquals(DirectCallEndResult.CANCELED, it.endResult)
            assertEquals(alice.userId, it.endedBy?.userId)
        }
    }

    @Test
    fun noAnswerAfterRingingTimeout() {
        // A 1-second ringing timeout ends the unanswered call as NO_ANSWER on both sides.
        SendBirdCall.Options.setRingingTimeout(1)
        try {
            val c = ring()
            ended(c.a, c.b)
            listOf(c.a, c.b).forEach { assertEquals(DirectCallEndResult.NO_ANSWER, it.endResult) }
        } finally {
            SendBirdCall.Options.setRingingTimeout(60)
        }
    }

    @Test
    fun muteAndUnmuteSeenByPeer() {
        val c = connect()
        // Muting returns true and turns local audio off at once, while bob's remote flag changes
        // only once his remoteAudio event arrives.
        assertTrue(c.a.muteMicrophone())
        assertFalse(c.a.isLocalAudioEnabled)
        waitUntil("remote mute") { "remoteAudio:false" in bob.events }
        assertFalse(c.b.isRemoteAudioEnabled)
        assertTrue(c.a.unmuteMicrophone())
        waitUntil("remote unmute") { "remoteAudio:true" in bob.events }
        assertTrue(c.b.isRemoteAudioEnabled && c.a.isLocalAudioEnabled)
    }

    @Test
    fun stopAndStartVideoSeenByPeer() {
        val c = connect(video = true)
        assertTrue(c.a.isLocalVideoEnabled && c.b.isRemoteVideoEnabled)
        // Alice gets a localVideo event and bob gets a remoteVideo event.
        c.a.stopVideo()
        waitUntil("remote video off") { "remoteVideo:false" in bob.events && "localVideo:false" in alice.events }
        assertFalse(c.a.isLocalVideoEnabled)
        c.a.startVideo()
        waitUntil("remote video on") { "remoteVideo:true" in bob.events }
        assertTrue(c.a.isLocalVideoEnabled && c.b.isRemoteVideoEnabled)
    }

    @Test
    fun audioDeviceSelection() {
        // Bob's client runs on this test's application, so its AudioManager is the one set up here.
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Before connecting, the earpiece is the only output device, so the call starts on it and
        // offers the earpiece and the speakerphone.
        val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
        shadowOf(audioManager).setOutputDevices(listOf(earpiece))
        val c = connect()
        val changes = mutableListOf<AudioDevice?>()
        c.b.setListener(object : DirectCallListener() {
            override fun onConnected(call: DirectCall) {}
            override fun onEnded(call: DirectCall) {}
            override fun onAudioDeviceChanged(call: DirectCall, currentAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>) {
                changes += currentAudioDevice
            }
        })
        assertEquals(AudioDevice.EARPIECE, c.b.currentAudioDevice)
        assertEquals(setOf(AudioDevice.SPEAKERPHONE, AudioDevice.EARPIECE), c.b.availableAudioDevices)
        // During the call the audio mode is MODE_IN_COMMUNICATION; it goes back to MODE_NORMAL
        // once the call has ended.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        // Plugging in a wired headset moves output to it with no call from the test, and
        // onAudioDeviceChanged reports the move.
        shadowOf(audioManager).addOutputDevice(headset, true)
        waitUntil("headset taken") { changes.lastOrNull() == AudioDevice.WIRED_HEADSET }
        assertNull(code("select speaker") { c.b.selectAudioDevice(AudioDevice.SPEAKERPHONE, it) })
        assertEquals(AudioDevice.SPEAKERPHONE, c.b.currentAudioDevice)
        assertTrue(audioManager.isSpeakerphoneOn)
        assertEquals(AudioDevice.SPEAKERPHONE, changes.last())
        // BLUETOOTH is not among the available devices, so selecting it fails.
        assertEquals(SendBirdError.ERR_CHANGING_AUDIO_DEVICE, code("select bluetooth") { c.b.selectAudioDevice(AudioDevice.BLUETOOTH, it) })
        c.b.end()
        ended(c.a, c.b)
        waitUntil("audio mode restored") { audioManager.mode == AudioManager.MODE_NORMAL }
    }

    @Test
    fun videoDeviceSelectionAndSwitchCamera() {
        val opened = CopyOnWriteArrayList<Camera>()
        // The hook records each Camera that the WebRTC camera session configures, so opened.size
        // counts camera opens.
        CameraSessionHelper.setCallback(object : CameraSessionHelper.Callback() {
            override fun setCameraConfig(camera: Camera) {
                opened += camera
            }
        })
        try {
            val c = connect(video = true)
            assertEquals(2, c.a.availableVideoDevices.size)
            assertEquals(VideoDevice.Position.FRONT, c.a.currentVideoDevice?.position)
            waitUntil("camera hook") { opened.isNotEmpty() }
            val before = opened.size
            // Switching opens exactly one more camera, id 1, the back one; selecting the front
            // device then reopens id 0.
            assertNull(code("switch") { c.a.switchCamera(it) })
            assertEquals(VideoDevice.Position.BACK, c.a.currentVideoDevice?.position)
            assertEquals(before + 1, opened.size)
            assertEquals(1, ShadowCamera.getLastOpenedCameraId())
            val front = c.a.availableVideoDevices.first { it.position == VideoDevice.Position.FRONT }
            assertNull(code("select") { c.a.selectVideoDevice(front, it) })
            assertEquals(front, c.a.currentVideoDevice)
            assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        } finally {
            // The hook is static, so it is cleared to keep it from reaching other tests.
            CameraSessionHelper.setCallback(null)
        }
    }

    @Test
    fun screenShareStartStopAndErrors() {
        // A local view is given at dial so that centre can capture it later.
        val c = ring(video = true, CallOptions().setLocalVideoView(SendBirdVideoView(app)))
        // Sharing before the call connects is refused.
        assertEquals(SendBirdError.ERR_SCREEN_SHARE_REQUEST_BEFORE_CALL_IS_CONNECTED, code("early share") { c.a.startScreenShare(Intent(), it) })
        c.accept()
        // The camera picture's centre pixel tells it apart from the shared screen while sharing,
        // and shows when it returns after the share stops.
        val camera = centre(c.a, true)
        assertNull(code("share") { c.a.startScreenShare(Intent(), it) })
        assertTrue(c.a.isLocalScreenShareEnabled)
        waitUntil("screen shown") { centre(c.a, true) != camera }
        // A second start while sharing is refused, and so is a stop once nothing is being shared.
        assertEquals(SendBirdError.ERR_SCREEN_SHARE_ALREADY_IN_PROGRESS, code("share again") { c.a.startScreenShare(Intent(), it) })
        assertNull(code("stop") { c.a.stopScreenShare(it) })
        assertFalse(c.a.isLocalScreenShareEnabled)
        waitUntil("camera shown") { centre(c.a, true) == camera }
        assertEquals(SendBirdError.ERR_NO_SCREEN_SHARE_EXISTS, code("stop again") { c.a.stopScreenShare(it) })
    }

    @Test
    fun recordingWritesFileAndTellsListeners() {
        // Without these encoders the recording could not write a file.
        encoders()
        val paths = CopyOnWriteArrayList<String?>()
        SendBirdCall.addRecordingListener("test", object : RecordingListener() {
            override fun onRecordingSucceeded(call: DirectCall, recordingId: String, options: RecordingOptions, outputFilePath: String?) {
                paths += outputFilePath
            }
            override fun onRecordingFailed(call: DirectCall, recordingId: String, e: SendBirdException) {
                paths += "failed: $e"
            }
        })
        try {
            val c = ring(video = true)
            val options = RecordingOptions(RecordingOptions.RecordingType.REMOTE_AUDIO_AND_VIDEO, folder.root.path, "call")
            // Starting a recording before the call connects fails with ERR_CALL_NOT_CONNECTED_YET.
            val early = Outcome<String>().also { o -> c.a.startRecording(options) { id, e -> o.set(id, e) } }.await("early")
            assertEquals(SendBirdError.ERR_CALL_NOT_CONNECTED_YET, early.error?.code)
            c.accept()
            val started = Outcome<String>().also { o -> c.a.startRecording(options) { id, e -> o.set(id, e) } }.await("start")
            val id = started.value!!
            assertEquals(RecordingStatus.RECORDING, c.a.localRecordingStatus)
            val again = Outcome<String>().also { o -> c.a.startRecording(options) { id, e -> o.set(id, e) } }.await("again")
            assertEquals(SendBirdError.ERR_RECORDING_ALREADY_IN_PROGRESS, again.error?.code)
            // Bob sees alice's recording as his remote recording status.
            waitUntil("peer sees recording") { "remoteRecording:recording" in bob.events }
            assertEquals(RecordingStatus.RECORDING, c.b.remoteRecordingStatus)
            // Gives the recorder 300 ms of media before stopping, so the file has content for the
            // length check below.
            pause(300)
            // An unknown id returns false and leaves the recording running; only the id from
            // startRecording stops it.
            assertFalse(c.a.stopRecording("other"))
            assertTrue(c.a.stopRecording(id))
            waitUntil("recording listener") { paths.isNotEmpty() }
            // The file is the given name plus .mp4 in the chosen folder, and the listener reports
            // exactly one success.
            assertEquals(listOf(File(folder.root, "call.mp4").path), paths)
            assertTrue(File(paths[0]!!).length() > 0)
            waitUntil("peer sees recording stop") { "remoteRecording:none" in bob.events }
        } finally {
            SendBirdCall.removeRecordingListener("test")
        }
    }

    @Test
    fun videoViewsReceiveFramesAndCapture() {
        val local = SendBirdVideoView(app)
        val c = ring(video = true, CallOptions().setLocalVideoView(local).setRemoteVideoView(SendBirdVideoView(app)))
        // Capturing before the call connects is refused.
        assertEquals(SendBirdError.ERR_VIDEO_CALL_NOT_CONNECTED_YET, capture("early") { c.a.captureLocalVideoView(it) }.error?.code)
        // Bob supplies his own views at accept, so both ends can be captured.
        c.accept(CallOptions().setLocalVideoView(SendBirdVideoView(app)).setRemoteVideoView(SendBirdVideoView(app)))
        for (call in listOf(c.a, c.b)) {
            val mine = capture("local") { call.captureLocalVideoView(it) }.value!!
            val theirs = capture("remote") { call.captureRemoteVideoView(it) }.value!!
            assertTrue(mine.width > 0 && theirs.height > 0)
            // Local and remote centres differ, so the two views show different streams.
            assertNotEquals(centre(call, true), centre(call, false))
        }
        // Once the remote view is removed, capturing it fails with ERR_VIDEO_VIEW_NOT_READY.
        c.a.setRemoteVideoView(null)
        assertEquals(SendBirdError.ERR_VIDEO_VIEW_NOT_READY, capture("no view") { c.a.captureRemoteVideoView(it) }.error?.code)
    }

    @Test
    fun customItemsUpdateAndDeleteSeenByPeer() {
        val c = ring(items = mapOf("a" to "1"))
        assertEquals(mapOf("a" to "1"), c.b.customItems)
        val updated = Outcome<Map<String, String>>()
        // The callback gets the merged map, plus only the keys that this update changed.
        c.a.updateCustomItems(mapOf("b" to "2")) { items, keys, e -> updated.set(items, e); assertEquals(listOf("b"), keys) }
        assertEquals(mapOf("a" to "1", "b" to "2"), updated.await("update").value)
        waitUntil("peer sees update") { "itemsUpdated:[b]" in bob.events }
        assertEquals(mapOf("a" to "1", "b" to "2"), c.b.customItems)
        // Bob deletes without a callback; alice learns of it through her itemsDeleted event.
        c.b.deleteCustomItems(setOf("a"), null)
        waitUntil("caller sees delete") { "itemsDeleted:[a]" in alice.events }
        assertEquals(mapOf("b" to "2"), c.a.customItems)
        val all = Outcome<Map<String, String>>()
        // Delete-all leaves an empty map; bob's event lists the one key that was left, b.
        c.a.deleteAllCustomItems { items, _, e -> all.set(items, e) }
        assertEquals(emptyMap<String, String>(), all.await("delete all").value)
        waitUntil("peer sees delete all") { "itemsDeleted:[b]" in bob.events }
        assertTrue(c.b.customItems.isEmpty() && c.a.customItems.isEmpty())
    }

    @Test
    fun holdAndUnholdSeenByPeer() {
        // A video call with a local view is used so that the capture and share refusals below come
        // from the hold.
        val c = ring(video = true, CallOptions().setLocalVideoView(SendBirdVideoView(app))).accept()
        assertNull(code("hold") { c.a.hold(it) })
        waitUntil("peer sees hold") { "hold:remote:true" in bob.events && "hold:local:true" in alice.events }
        assertTrue(c.a.isOnHold && c.b.isOnHold)
        // Holding an already held call fails.
        assertEquals(SendBirdError.ERR_CALL_ALREADY_ON_HOLD, code("hold again") { c.a.hold(it) })
        // Only the side that put the call on hold may unhold it; bob's attempt is refused.
        assertEquals(SendBirdError.ERR_CALL_NOT_PUT_ON_HOLD_BY_LOCAL_USER, code("peer unhold") { c.b.unhold(false, it) })
        assertEquals(SendBirdError.ERR_MEDIA_STREAM_NOT_ALLOWED_ON_HOLD, capture("held") { c.a.captureLocalVideoView(it) }.error?.code)
        assertEquals(SendBirdError.ERR_MEDIA_STREAM_NOT_ALLOWED_ON_HOLD, code("held share") { c.a.startScreenShare(Intent(), it) })
        // Alice, who held it, can unhold with false; the true form is used in
        // aSecondCallHoldsTheActiveOne.
        assertNull(code("unhold") { c.a.unhold(false, it) })
        waitUntil("peer sees unhold") { "hold:remote:false" in bob.events }
        assertFalse(c.a.isOnHold || c.b.isOnHold)
    }

    @Test
    fun reconnectingAndReconnectedWithSounds() {
        // Collects every MediaPlayer created, and registers both sound sources with a 600000 ms
        // duration and no prepare delay.
        val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        for (sound in listOf(RECONNECTING_SOUND, RECONNECTED_SOUND)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/$sound"), ShadowMediaPlayer.MediaInfo(600_000, 0))
        }
        fun playing(sound: Int) = players.any { it.sourceResId == sound && it.state == ShadowMediaPlayer.State.STARTED }
        SendBirdCall.Options.addDirectCallSound(SendBirdCall.SoundType.RECONNECTING, RECONNECTING_SOUND)
        SendBirdCall.Options.addDirectCallSound(SendBirdCall.SoundType.RECONNECTED, RECONNECTED_SOUND)
        try {
            val c = connect()
            // As on a device, a call in a wrong state puts a player in its error state.
            players.forEach { it.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
            // Reaches the underlying WebRTC peer connection so the test can fake ICE state
            // changes.
            val pc = c.a.pcc.peerConnection.peerConnection!!
            // Two rounds check that the sounds swap each time: reconnecting plays alone while
            // disconnected, and reconnected plays alone once connected again.
            for (n in 1..2) {
                pc.simulateIceConnectionChange(IceConnectionState.DISCONNECTED)
                waitUntil("reconnecting $n") { alice.events.count { it == "reconnecting" } == n }
                assertTrue(playing(RECONNECTING_SOUND) && !playing(RECONNECTED_SOUND))
                pc.simulateIceConnectionChange(IceConnectionState.CONNECTED)
                waitUntil("reconnected $n") { alice.events.count { it == "reconnected" } == n }
                assertTrue(playing(RECONNECTED_SOUND) && !playing(RECONNECTING_SOUND))
            }
            assertTrue(c.a.isOngoing)
            c.a.end()
            ended(c.a, c.b)
            // Picks alice's summary for this call by call id and the dc_caller role.
            fun summary() = TestServer.server.uploads("summary").firstOrNull { it["call_id"].asString == c.a.callId && it["user_role"].asString == "dc_caller" }
            waitUntil("summary") { summary() != null }
            // Each disconnection counts once, so two rounds give 2.
            assertEquals(2, summary()!!["reconnection_count"].asInt)
        } finally {
            SendBirdCall.Options.removeDirectCallSound(SendBirdCall.SoundType.RECONNECTING)
            SendBirdCall.Options.removeDirectCallSound(SendBirdCall.SoundType.RECONNECTED)
        }
    }

    @Test
    fun statsAndSummaryUploadsReachServer() {
        val c = connect()
        val server = TestServer.server
        // call_stats uploads keep call_id inside a common object; the other kinds keep it at the
        // top level.
        fun forCall(kind: String) = server.uploads(kind).filter { (if (kind == "call_stats") it["common"].asJsonObject else it)["call_id"]?.asString == c.a.callId }
        // One connected upload comes from each side.
        waitUntil("connected uploads") { forCall("connected").size == 2 }
        assertTrue(forCall("connected")[0].has("ice_connection"))
        // Stats are waited for up to 10 s.
        waitUntil("stats uploads", 10_000) { forCall("call_stats").isNotEmpty() }
        assertTrue(forCall("call_stats")[0].has("audio"))
        c.b.end()
        ended(c.a, c.b)
        waitUntil("summaries") { forCall("summary").size == 2 }
        assertEquals(setOf("dc_caller", "dc_callee"), forCall("summary").map { it["user_role"].asString }.toSet())
        assertTrue(forCall("summary").all { it.has("setup_time") && it.has("audio") })
        // Only the caller's summary has pdd.
        assertTrue(forCall("summary").first { it["user_role"].asString == "dc_caller" }.has("pdd"))
    }

    @Test
    fun dialingSoundPlayed() {
        SendBirdCall.Options.addDirectCallSound(SendBirdCall.SoundType.DIALING, DIALING_SOUND)
        try {
            val dialing = shadowOf(ring().a.soundPool())
            // Fires the sound pool's load-complete callback for the dialing sound, after which the
            // pool must have played it.
            dialing.notifyResourceLoaded(DIALING_SOUND, true)
            waitUntil("dialing sound played") { dialing.wasResourcePlayed(DIALING_SOUND) }
        } finally {
            SendBirdCall.Options.removeDirectCallSound(SendBirdCall.SoundType.DIALING)
        }
    }

    /**
     * Reads the private soundPool of the call's sound manager through the callManager field.
     */
    private fun DirectCall.soundPool() = (this as DirectCallImpl).field("callManager")!!.let {
        (it as com.sendbird.calls.internal.directcall.CallManager).getSoundManager().field("soundPool") as SoundPool
    }

    // Edge cases

    @Test
    fun dialToOneselfIsRefused() {
        // The dial returns null and reports the error through its handler, and no call is counted
        // as ongoing.
        val self = Outcome<DirectCall>()
        assertNull(SendBirdCall.dial(DialParams(alice.userId)) { c, e -> self.set(c, e) })
        assertEquals(SendBirdError.INVALID_PARAMETER_VALUE, self.await("dial self").error?.code)
        assertEquals(0, SendBirdCall.ongoingCallCount)
    }

    @Test
    fun endBeforeTheDialAckCancelsTheCall() {
        // held is released only after the call has been ended. The dial's completion then reports
        // DIAL_CANCELED and no call, and both sides end as CANCELED with the same call id.
        val held = alice.holdCommands()
        val dialed = Outcome<DirectCall>()
        val a = SendBirdCall.dial(DialParams(bob.userId)) { c, e -> dialed.set(c, e) }!!
        waitUntil("ringing") { bob.ringing.isNotEmpty() }
        a.end()
        waitUntil("aborted") { a.endResult == DirectCallEndResult.CANCELED }
        held.countDown()
        assertEquals(SendBirdError.DIAL_CANCELED, dialed.await("dial").error?.code)
        assertNull(dialed.value)
        ended(a, bob.ringing[0])
        assertEquals(DirectCallEndResult.CANCELED, bob.ringing[0].endResult)
        assertEquals(a.callId, bob.ringing[0].callId)
    }

    @Test
    fun acceptAfterTheCallerCanceledEndsTheCall() {
        val c = ring()
        // Bob accepts in the gap between alice's cancel and the release of held, with 200 ms on
        // each side; after release his call ends as CANCELED and never reports connected.
        val held = bob.holdCommands()
        c.a.end()
        ended(c.a)
        pause(200)
        c.b.accept(AcceptParams())
        pause(200)
        held.countDown()
        ended(c.b)
        assertEquals(DirectCallEndResult.CANCELED, c.b.endResult)
        assertFalse("connected" in bob.events)
    }

    @Test
    fun acceptOnAnotherDeviceEndsTheRingingCall() {
        // A second client signed in as bob also rings. Accepting on the first client ends the
        // second one as OTHER_DEVICE_ACCEPTED.
        val other = Client.second(bob.userId).also { clients += it }
        val c = ring()
        waitUntil("ringing on both devices") { other.ringing.isNotEmpty() }
        val elsewhere = other.ringing[0]
        c.accept()
        ended(elsewhere)
        assertEquals(DirectCallEndResult.OTHER_DEVICE_ACCEPTED, elsewhere.endResult)
        assertTrue(c.a.isOngoing && c.b.isOngoing)
        c.a.end()
        ended(c.a, c.b)
        // Waits for two summaries for the call, then 200 ms more, to check that no third one
        // arrives.
        waitUntil("summaries") { TestServer.server.uploads("summary").count { it["call_id"].asString == c.a.callId } == 2 }
        pause(200)
        assertEquals(2, TestServer.server.uploads("summary").count { it["call_id"].asString == c.a.callId })
    }

    @Test
    fun calleeSigningInAfterTheDialGetsTheRingingCall() {
        bob.signOut()
        clients -= bob
        // A new SendBirdCallMain for bob's id, not yet signed in; its own listener records the
        // calls that ring on it.
        val late = Client(bob.userId, SendBirdCallMain(app, APP_ID)).also { clients += it }
        late.main.addListener("late", object : SendBirdCallListener() {
            override fun onRinging(call: DirectCall) {
                call.setListener(late.listener())
                late.ringing += call
            }
        })
        val dialed = Outcome<DirectCall>()
        val a = SendBirdCall.dial(DialParams(bob.userId)) { c, e -> dialed.set(c, e) }!!
        a.setListener(alice.listener())
        // The dial succeeds while no client is signed in as bob.
        assertNull(dialed.await("dial").error)
        val signedIn = Outcome<User>()
        late.main.authenticate(APP_ID, AuthenticateParams(bob.userId)) { u, e -> signedIn.set(u, e) }
        assertNull(signedIn.await("late sign-in").error)
        // After sign-in and socket connect, the call dialed earlier rings on this client.
        late.main.connectWebSocket(null)
        waitUntil("replayed ringing") { late.ringing.isNotEmpty() }
        assertEquals(a.callId, late.ringing[0].callId)
        Ends(a, late.ringing[0]).accept(by = late)
        // The replayed call rings only once.
        assertEquals(1, late.ringing.size)
    }

    @Test
    fun mediaOperationsOnAnAudioCallAreRefused() {
        val c = connect()
        // A local view is set so that capture fails because this is an audio call, not for lack of
        // a view.
        c.a.setLocalVideoView(SendBirdVideoView(app))
        assertEquals(SendBirdError.ERR_CAPTURE_NOT_ALLOWED_ON_AUDIO_CALL, capture("capture") { c.a.captureLocalVideoView(it) }.error?.code)
        assertEquals(SendBirdError.ERR_SCREEN_SHARE_RESTRICTED_FROM_AUDIO_CALL, code("share") { c.a.startScreenShare(Intent(), it) })
        assertEquals(SendBirdError.ERR_CAMERA_SWITCH, code("switch") { c.a.switchCamera(it) })
        val options = RecordingOptions(RecordingOptions.RecordingType.REMOTE_AUDIO_AND_VIDEO, folder.root.path)
        val recording = Outcome<String>().also { o -> c.a.startRecording(options) { id, e -> o.set(id, e) } }.await("record")
        assertEquals(SendBirdError.ERR_WRONG_RECORDING_TYPE_FOR_AUDIO_CALL, recording.error?.code)
        // On an audio call, stopVideo turns the local flag off but tells the peer nothing; after
        // 200 ms bob still has no remoteVideo event.
        c.a.stopVideo()
        assertFalse(c.a.isLocalVideoEnabled)
        pause(200)
        assertFalse(bob.events.any { it.startsWith("remoteVideo") })
    }

    @Test
    fun remoteOnlyRecordingHoldsNoLocalAudioAndEndsWithTheCall() {
        encoders()
        val done = CopyOnWriteArrayList<String?>()
        SendBirdCall.addRecordingListener("test", object : RecordingListener() {
            override fun onRecordingSucceeded(call: DirectCall, recordingId: String, options: RecordingOptions, outputFilePath: String?) {
                done += outputFilePath
            }
            override fun onRecordingFailed(call: DirectCall, recordingId: String, e: SendBirdException) {}
        })
        try {
            val c = connect()
            val options = RecordingOptions(RecordingOptions.RecordingType.REMOTE_AUDIO_ONLY, folder.root.path, "remote")
            assertNull(Outcome<String>().also { o -> c.a.startRecording(options) { id, e -> o.set(id, e) } }.await("start").error)
            // The microphone hears something while the peer is silent (the stand-in's remote audio).
            val loud = AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, 48000, ByteArray(960) { 0x40 })
            // Ten buffers go straight into the recorder's local audio callback.
            repeat(10) { c.a.pcc.recorder!!.localAudioSamplesReadyCallback.onWebRtcAudioRecordSamplesReady(loud) }
            pause(300)
            // Ending the call finishes the recording without stopRecording, and the status returns
            // to NONE.
            c.a.end()
            waitUntil("recording finished with the call") { done.isNotEmpty() }
            assertEquals(RecordingStatus.NONE, c.a.localRecordingStatus)
            val bytes = File(done[0]!!).readBytes()
            assertTrue(bytes.isNotEmpty())
            // Every byte of the file is zero, so none of the fed microphone samples reached a
            // REMOTE_AUDIO_ONLY recording.
            assertTrue(bytes.all { it == 0.toByte() })
        } finally {
            SendBirdCall.removeRecordingListener("test")
        }
    }

    @Test
    fun mediaTurnedOffBeforeTheCallIsToldToThePeer() {
        // Audio and video turned off at dial show on bob's side while the call is still ringing.
        val c = ring(video = true, CallOptions().setAudioEnabled(false).setVideoEnabled(false))
        waitUntil("callee sees caller's media off") { "remoteAudio:false" in bob.events && "remoteVideo:false" in bob.events }
        assertFalse(c.b.isRemoteAudioEnabled || c.b.isRemoteVideoEnabled || c.a.isLocalAudioEnabled || c.a.isLocalVideoEnabled)
        // Bob accepts with audio off and video left at its default, so only audio shows as off to
        // alice.
        c.accept(CallOptions().setAudioEnabled(false))
        waitUntil("caller sees callee's audio off") { "remoteAudio:false" in alice.events }
        assertFalse(c.b.isLocalAudioEnabled || c.a.isRemoteAudioEnabled)
        assertTrue(c.b.isLocalVideoEnabled && c.a.isRemoteVideoEnabled)
    }

    @Test
    fun failedConnectionRestartsIceAndBothSidesReconnect() {
        val c = connect()
        val pc = c.a.pcc.peerConnection.peerConnection!!
        // DISCONNECTED and then FAILED on alice's side lead both sides through reconnecting to
        // reconnected.
        pc.simulateIceConnectionChange(IceConnectionState.DISCONNECTED)
        pc.simulateIceConnectionChange(IceConnectionState.FAILED)
        waitUntil("both reconnected") { "reconnected" in alice.events && "reconnected" in bob.events }
        // After connecting, bob's events show reconnecting and reconnected once each.
        assertEquals(listOf("established", "connected", "reconnecting", "reconnected"), bob.events)
        assertTrue(c.a.isOngoing && c.b.isOngoing)
    }

    @Test
    fun aSecondCallHoldsTheActiveOne() {
        val carol = Client.second(newUserId("carol")).also { clients += it }
        val first = connect()
        val dialed = Outcome<DirectCall>()
        // setHoldActiveCall(true) puts the connected call with bob on hold before carol is dialed.
        val a = SendBirdCall.dial(DialParams(carol.userId).setHoldActiveCall(true)) { c, e -> dialed.set(c, e) }!!
        a.setListener(alice.listener())
        waitUntil("first call held") { "hold:remote:true" in bob.events && first.a.isOnHold }
        waitUntil("ringing") { carol.ringing.isNotEmpty() }
        val second = Ends(a, carol.ringing[0]).accept(by = carol)
        // While the call with carol is active, a plain unhold of the first call is refused;
        // passing true unholds it and puts the call with carol on hold instead.
        assertEquals(SendBirdError.ERR_ANOTHER_CALL_IN_PROGRESS, code("unhold") { first.a.unhold(false, it) })
        assertNull(code("forced unhold") { first.a.unhold(true, it) })
        waitUntil("calls swapped") { "hold:remote:false" in bob.events && "hold:remote:true" in carol.events }
        assertTrue(second.a.isOnHold && !first.a.isOnHold)
    }

    /**
     * These values are passed as sound ids to Options and to the media shadows, and tests match on
     * them directly.
     */
    private companion object {
        const val DIALING_SOUND = 0x7f0e0001
        const val RECONNECTING_SOUND = 0x7f0e0002
        const val RECONNECTED_SOUND = 0x7f0e0003
    }
}
