/*
 * Robolectric tests of account-wide SDK behaviour: init, sign-in and switching users, sign-out,
 * the websocket reconnect, global Options, and logging. Tests sign users in through Client helpers
 * against the shared TestServer and drive the SendBirdCall entry point. They wait on asynchronous
 * results with Outcome and waitUntil. Each test restores in a finally block the global state it
 * changed, such as the app id, listeners, options and logger level. The file-level helpers provide
 * a caller signed in over a bare ApiClient, a dial shortcut for it, a listener that records
 * ringing calls, and SDK sign-in and sign-out that wait for completion.
 */
package com.sendbird.calls

import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.sendbird.calls.handler.RecordingListener
import com.sendbird.calls.handler.SendBirdCallListener
import com.sendbird.calls.internal.client.ApiClient
import com.sendbird.calls.internal.command.AuthenticateRequest
import com.sendbird.calls.internal.command.AuthenticateResponse
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.directcall.DialRequest
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.shadow.okhttp3.WebSocket as OkWebSocket
import com.sendbird.calls.shadow.okhttp3.WebSocketListener
import org.java_websocket.WebSocket
import org.java_websocket.framing.CloseFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.webrtc.audio.JavaAudioDeviceModule
import java.io.IOException
import java.util.UUID

/** A caller made of the library's ApiClient alone: signed in, but with no socket, so pushes to it go nowhere. */
internal fun rawCaller(userId: String): ApiClient {
    // The value is not used; it is read only for its side effect, before the calls.api.host
    // property is read.
    TestServer.server
    val api = ApiClient(System.getProperty("calls.api.host")!!, UUID.randomUUID().toString())
    val login = Outcome<Command>()
    api.send(AuthenticateRequest(APP_ID, userId, null)) { c, e -> login.set(c, e) }
    // The token from the sign-in response is stored on the client so that later sends carry it;
    // the cast fails the test if another command came back.
    api.sessionToken = (login.await("raw login").value as AuthenticateResponse).sessionToken!!
    return api
}

private fun ApiClient.dial(calleeId: String) {
    val o = Outcome<Command>()
    send(DialRequest(calleeId, false, null)) { c, e -> o.set(c, e) }
    // Only the absence of an error is checked; the response itself is ignored.
    assertNull(o.await("raw dial").error)
}

private fun ringListener(into: MutableList<DirectCall>) = object : SendBirdCallListener() {
    // Appends under a lock on the list because onRinging may run on another thread than the test;
    // the tests also lock the list when reading it.
    override fun onRinging(call: DirectCall) { synchronized(into) { into += call } }
}

private fun signInSdk(userId: String) {
    val o = Outcome<User>()
    SendBirdCall.authenticate(AuthenticateParams(userId)) { u, e -> o.set(u, e) }
    assertNull(o.await("sign-in of $userId").error)
    var open = false
    // The callback sets open and waitUntil polls it, so the helper returns only after the socket
    // has opened.
    SendBirdCall.getInstance().connectWebSocket { open = true }
    waitUntil("socket of $userId") { open }
}

private fun signOutSdk() {
    val o = Outcome<Unit>()
    SendBirdCall.deauthenticate { e -> o.set(Unit, e) }
    // The outcome is awaited but its error is not asserted, so cleanup goes on even when nobody is
    // signed in.
    o.await("sign-out")
}

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun initRefusesEmptyAppIdAndReinitKeepsListeners() {
        val alice = Client.sdk(newUserId("alice"))
        val rung = mutableListOf<DirectCall>()
        SendBirdCall.addListener("init", ringListener(rung))
        val bob = Client.second(newUserId("bob"))
        val carolId = newUserId("carol")
        try {
            assertFalse(SendBirdCall.init(context, ""))
            assertEquals(APP_ID, SendBirdCall.applicationId)
            bob.main.dial(DialParams(alice.userId), null)
            waitUntil("ringing before re-init") { alice.ringing.isNotEmpty() }
            // Clears the calls recorded before re-init, so the final assert sees only calls that
            // rang after it.
            rung.clear()
            assertTrue(SendBirdCall.init(context, "other-app"))
            assertEquals("other-app", SendBirdCall.applicationId)
            // The wait passes only when both the sign-out and the end of the call that was ringing
            // for alice have happened.
            waitUntil("old user signed out") { SendBirdCall.currentUser == null && alice.ringing[0].isEnded }
            signInSdk(carolId)
            // Alice is signed out, so only the dial to carol can reach the kept listener; the
            // assert below requires exactly that one call.
            bob.main.dial(DialParams(alice.userId), null)
            bob.main.dial(DialParams(carolId), null)
            waitUntil("ringing on the kept listener") { synchronized(rung) { rung.isNotEmpty() } }
            assertEquals(listOf(carolId), synchronized(rung) { rung.map { it.callee?.userId } })
        } finally {
            signOutSdk(); bob.signOut()
            SendBirdCall.removeListener("init")
            // Puts back the app id that the other tests expect.
            SendBirdCall.init(context, APP_ID)
        }
    }

    @Test
    fun authenticateSwitchUserAndDeauthenticate() {
        val alice = Client.sdk(newUserId("alice"))
        val carol = Client.second(newUserId("carol"))
        val bobId = newUserId("bob")
        val rung = mutableListOf<DirectCall>()
        try {
            assertEquals(alice.userId, SendBirdCall.currentUser?.userId)
            SendBirdCall.addListener("account", ringListener(rung))
            val recordingListener = object : RecordingListener() {
                override fun onRecordingSucceeded(call: DirectCall, recordingId: String, options: RecordingOptions, outputFilePath: String?) {}
                override fun onRecordingFailed(call: DirectCall, recordingId: String, e: SendBirdException) {}
            }
            SendBirdCall.addRecordingListener("account", recordingListener)
            val empty = Outcome<User>()
            // The empty id is rejected with INVALID_PARAMETER_VALUE through the handler.
            SendBirdCall.authenticate(AuthenticateParams("")) { u, e -> empty.set(u, e) }
            assertEquals(SendBirdError.INVALID_PARAMETER_VALUE, empty.await("empty user id").error?.code)
            // Signs bob in while alice is still signed in; no sign-out happens in between.
            signInSdk(bobId)
            assertEquals(bobId, SendBirdCall.currentUser?.userId)
            carol.main.dial(DialParams(bobId), null)
            // The listener was added while alice was signed in, yet it receives bob's call.
            waitUntil("ringing for the new user") { synchronized(rung) { rung.isNotEmpty() } }
            // removeRecordingListener returns the same instance that was added under that key.
            assertSame(recordingListener, SendBirdCall.removeRecordingListener("account"))
            signOutSdk()
            assertNull(SendBirdCall.currentUser)
        } finally {
            SendBirdCall.removeListener("account")
            signOutSdk(); carol.signOut()
        }
    }

    @Test
    fun socketDroppedByTheServerReconnectsOnce() {
        val carol = Client.second(newUserId("carol"))
        @Suppress("UNCHECKED_CAST")
        val conns = TestServer.server.field("conns") as Map<WebSocket, Array<String>>
        // The read is synchronized on the server, which also changes the map from its own threads.
        fun sockets() = synchronized(TestServer.server) { conns.filterValues { it[0] == carol.userId }.keys.toSet() }
        val client = carol.main.commandSender.field("webSocketClient")!!
        try {
            val dropped = sockets().single()
            // Keeps the client's current socket from before the drop, so the late failure can be
            // reported against it.
            val replaced = client.field("webSocket") as OkWebSocket
            dropped.close(CloseFrame.GOING_AWAY)
            waitUntil("reconnected") { sockets().let { it.size == 1 && dropped !in it } }
            val reopened = sockets()
            // The replaced socket reports its failure late, after the new one is open.
            (client.field("webSocketListener") as WebSocketListener).onFailure(replaced, IOException("late"), null)
            // Waits 3 s so that an unwanted second reconnect has time to show before the socket
            // sets are compared.
            val until = System.currentTimeMillis() + 3_000
            waitUntil("3 s") { System.currentTimeMillis() > until }
            assertEquals(reopened, sockets())
        } finally {
            carol.signOut()
        }
    }

    @Test
    fun optionsThreadTimeoutsAndSounds() {
        val thread = HandlerThread("options").apply { start() }
        SendBirdCall.Options.setThreadOption(SendBirdCall.Options.ThreadOption.HANDLER, Handler(thread.looper))
        SendBirdCall.Options.setCallConnectionTimeout(2)
        SendBirdCall.Options.setPreferredAudioSource(MediaRecorder.AudioSource.MIC)
        // The audio module is later expected to use MIC, so this second value must not replace the
        // first.
        SendBirdCall.Options.setPreferredAudioSource(12345)
        SendBirdCall.Options.addDirectCallSound(SendBirdCall.SoundType.RINGING, 1)
        val bob = Client.sdk(newUserId("bob"))
        val threads = mutableListOf<Thread>()
        SendBirdCall.addListener("options", object : SendBirdCallListener() {
            override fun onRinging(call: DirectCall) { synchronized(threads) { threads += Thread.currentThread() } }
        })
        // The caller is a bare ApiClient with no socket, so it never follows up bob's accept, and
        // the call can end only by the connection timeout.
        val caller = rawCaller(newUserId("alice"))
        val sounds = SendBirdCall.getInstance().getSoundManager()
        try {
            caller.dial(bob.userId)
            waitUntil("ringing") { bob.ringing.size == 1 }
            assertEquals(listOf(thread), synchronized(threads) { threads.toList() })
            // Ringing is the only sound playing; declining the call below must stop it.
            assertTrue(sounds.isOnlySoundTypePlaying(SendBirdCall.SoundType.RINGING))
            bob.ringing[0].end()
            waitUntil("declined") { bob.ringing[0].isEnded }
            assertTrue(sounds.isNotPlayingAnySoundType())

            SendBirdCall.Options.removeDirectCallSound(SendBirdCall.SoundType.RINGING)
            caller.dial(bob.userId)
            waitUntil("second ringing") { bob.ringing.size == 2 }
            assertTrue(sounds.isNotPlayingAnySoundType())
            bob.ringing[1].accept(AcceptParams())
            // Reaches the audio device module through the private factory and audioDeviceModule
            // fields to read the source actually in use.
            val factory = (bob.ringing[1] as DirectCallImpl).activePeerConnectionClient!!.peerConnection.field("factory")!!
            assertEquals(MediaRecorder.AudioSource.MIC, (factory.field("audioDeviceModule") as JavaAudioDeviceModule).audioSource)
            // Waits up to 10 s, well past the 2 s connection timeout set above.
            waitUntil("connection timeout", 10_000) { bob.ringing[1].isEnded }
            assertEquals(DirectCallEndResult.TIMED_OUT, bob.ringing[1].endResult)
        } finally {
            // Restores each option changed above: the VOICE_COMMUNICATION source, UI-thread
            // callbacks, a 60 s connection timeout and no ringing sound.
            SendBirdCall.Options.setPreferredAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            SendBirdCall.removeListener("options")
            bob.signOut()
            SendBirdCall.Options.setThreadOption(SendBirdCall.Options.ThreadOption.UI_THREAD, Handler(Looper.getMainLooper()))
            SendBirdCall.Options.setCallConnectionTimeout(60)
            SendBirdCall.Options.removeDirectCallSound(SendBirdCall.SoundType.RINGING)
            thread.quitSafely()
        }
    }

    @Test
    fun loggerLevelAndLogUploads() {
        TestServer.server
        SendBirdCall.init(context, APP_ID)
        val client = Client.second(newUserId("logger"))
        // Searches Robolectric's captured log for the SendBirdCalls tag.
        fun printed(marker: String) = ShadowLog.getLogsForTag("SendBirdCalls").any { marker in it.msg }
        // Each marker is a fresh UUID passed to getCall, whose logged lookup shows whether that
        // one line got through at the current level.
        fun mark(): String = UUID.randomUUID().toString().also { SendBirdCall.getCall(it) }
        fun upload(marker: String) = TestServer.server.uploads("debug_logs")
            .firstOrNull { u -> u.getAsJsonArray("logs")?.any { marker in it.asJsonObject["log_message"].asString } == true }
        fun levels(marker: String) = upload(marker)!!.getAsJsonArray("logs").map { it.asJsonObject["log_level"].asString }.toSet()
        try {
            SendBirdCall.setLoggerLevel(SendBirdCall.LOGGER_WARNING)
            assertFalse(printed(mark()))
            SendBirdCall.setLoggerLevel(SendBirdCall.LOGGER_INFO)
            assertTrue(printed(mark()))
            // A level of 99, outside the named constants, still lets the marker print.
            SendBirdCall.setLoggerLevel(99)
            assertTrue(printed(mark()))
            // Logcat is silenced here, yet the markers that follow still appear in the uploads, so
            // uploading does not depend on this level.
            SendBirdCall.setLoggerLevel(SendBirdCall.LOGGER_NONE)
            assertFalse(printed(mark()))

            val infoMarker = mark()
            Logger.sendLogsToServer("info")
            waitUntil("info upload") { upload(infoMarker) != null }
            // An upload asked for at info carries no verbose entries, while the one the server
            // requests at verbose does.
            assertFalse("verbose" in levels(infoMarker))
            val verboseMarker = mark()
            TestServer.server.requestLogs(client.userId, "verbose")
            waitUntil("requested upload") { upload(verboseMarker) != null }
            assertTrue("verbose" in levels(verboseMarker))
        } finally {
            SendBirdCall.setLoggerLevel(SendBirdCall.LOGGER_NONE)
            client.signOut()
        }
    }
}
