/*
 * Shared test helpers: a lazily started local calls server that the library reaches through system
 * properties, and a polling wait that also drives the Robolectric main looper. They also include a
 * holder for asynchronous handler results and a Client wrapper that signs a user in, opens its
 * socket and records ringing calls and call events as strings. TestServer.server must be touched
 * before anything reads the host properties or creates an SDK instance. Client.sdk and
 * Client.second do this themselves, and their sign-in blocks through waitUntil, so each step
 * finishes before the next starts on the test thread.
 */
package com.sendbird.calls

import android.os.Looper
import com.sendbird.calls.handler.DirectCallListener
import com.sendbird.calls.handler.SendBirdCallListener
import com.sendbird.calls.internal.SendBirdCallMain
import com.sendbird.calls.internal.command.directcall.AliveRequest
import local.calls.server.CallsServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal const val APP_ID = "test-app"

/** The replacement server, started once per test JVM (sandbox) on free ports, with the library pointed at it. */
internal object TestServer {
    val server: CallsServer by lazy {
        // Raised before the server starts, and only once per JVM because it sits inside the lazy
        // block.
        BuildConfig.isRunningOnTest.set(true)
        // Port 0 for both API and WebSocket lets the system pick free ports, which apiPort and
        // wsPort read back.
        CallsServer.start(0, 0).also {
            // Anything reading these properties must run after this block, which is why callers
            // touch server first.
            System.setProperty("calls.api.host", "http://127.0.0.1:${it.apiPort()}")
            System.setProperty("calls.ws.host", "ws://127.0.0.1:${it.wsPort()}")
        }
    }
}

/**
 * Appends the first 8 characters of a random UUID, so repeated calls with one name give distinct
 * ids, such as alice-1a2b3c4d.
 */
internal fun newUserId(name: String) = "$name-${UUID.randomUUID().toString().take(8)}"

/** Runs the main looper, with its clock, until [condition] holds; fails after [timeoutMs]. */
internal fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    // The condition is checked before any waiting, so one that already holds returns at once.
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
        // Each round sleeps 10 ms of real time for background threads. It then advances the main
        // looper by 10 ms, running main-thread tasks that fall due, including delayed ones.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/**
 * Finds only fields declared on the receiver's own class; an inherited or unknown name throws
 * NoSuchFieldException.
 */
internal fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** What a handler was called with. */
internal class Outcome<T> {
    // Volatile because handlers may be called on other threads while await polls on the test
    // thread.
    @Volatile var value: T? = null
    @Volatile var error: SendBirdException? = null
    @Volatile var isDone = false

    fun set(value: T?, error: SendBirdException?) {
        this.value = value
        this.error = error
        // isDone is written last, so a reader that sees it true also sees value and error.
        isDone = true
    }

    // Returns this outcome, so error or value can be read straight after the wait.
    fun await(what: String, timeoutMs: Long = 20_000): Outcome<T> = also { waitUntil(what, timeoutMs) { isDone } }
}

/** A client signed in as [userId]: the SDK entry itself, or a second one in this JVM. */
internal class Client(val userId: String, val main: SendBirdCallMain) {
    /**
     * Filled from SDK callbacks and read by tests after waitUntil. events holds one string per
     * callback, such as hold:remote:true.
     */
    val ringing = mutableListOf<DirectCall>()
    val events = mutableListOf<String>()

    /**
     * A fresh listener per call turns each callback into an event string, with the new setting or
     * the changed keys appended.
     */
    fun listener() = object : DirectCallListener() {
        override fun onEstablished(call: DirectCall) { events += "established" }
        override fun onConnected(call: DirectCall) { events += "connected" }
        override fun onEnded(call: DirectCall) { events += "ended" }
        override fun onRemoteAudioSettingsChanged(call: DirectCall) { events += "remoteAudio:${call.isRemoteAudioEnabled}" }
        override fun onRemoteVideoSettingsChanged(call: DirectCall) { events += "remoteVideo:${call.isRemoteVideoEnabled}" }
        override fun onLocalVideoSettingsChanged(call: DirectCall) { events += "localVideo:${call.isLocalVideoEnabled}" }
        override fun onCustomItemsUpdated(call: DirectCall, updatedKeys: List<String>) { events += "itemsUpdated:$updatedKeys" }
        override fun onCustomItemsDeleted(call: DirectCall, deletedKeys: List<String>) { events += "itemsDeleted:$deletedKeys" }
        override fun onReconnecting(call: DirectCall) { events += "reconnecting" }
        override fun onReconnected(call: DirectCall) { events += "reconnected" }
        override fun onRemoteRecordingStatusChanged(call: DirectCall) { events += "remoteRecording:${call.remoteRecordingStatus}" }
        override fun onUserHoldStatusChanged(call: DirectCall, isLocalUser: Boolean, isUserOnHold: Boolean) {
            events += "hold:${if (isLocalUser) "local" else "remote"}:$isUserOnHold"
        }
    }

    companion object {
        /** Signs [userId] in through SendBirdCall and opens its socket, so pushes reach it live. */
        fun sdk(userId: String): Client {
            TestServer.server
            // The server comes up first, so the host properties are set before the SDK is
            // initialised.
            SendBirdCall.init(RuntimeEnvironment.getApplication(), APP_ID)
            return Client(userId, SendBirdCall.getInstance()).signIn()
        }

        /** A second client in this JVM, on its own SendBirdCallMain. */
        fun second(userId: String): Client {
            TestServer.server
            // Unlike sdk, this builds its own SendBirdCallMain instead of the SendBirdCall
            // singleton, so two users can be signed in side by side in one JVM.
            return Client(userId, SendBirdCallMain(RuntimeEnvironment.getApplication(), APP_ID)).signIn()
        }
    }

    private fun signIn(): Client {
        val outcome = Outcome<User>()
        main.authenticate(APP_ID, AuthenticateParams(userId)) { user, e -> outcome.set(user, e) }
        // A failed sign-in stops here with the exception text rather than failing later in the
        // test.
        check(outcome.await("sign-in of $userId").error == null) { "sign-in failed: ${outcome.error}" }
        var isOpen = false
        // Waiting for the open callback means a Client returned from signIn already has its socket
        // connected.
        main.connectWebSocket { isOpen = true }
        waitUntil("socket of $userId") { isOpen }
        main.addListener("test", object : SendBirdCallListener() {
            // Every ringing call gets this client's recording listener before it is stored.
            override fun onRinging(call: DirectCall) {
                call.setListener(listener())
                ringing += call
            }
        })
        return this
    }

    /** Holds this client's incoming commands and replies (one serial thread) until the latch opens. */
    fun holdCommands(): CountDownLatch {
        val (held, latch) = CountDownLatch(1) to CountDownLatch(1)
        // The reply handler counts down held, then blocks on latch for up to 10 seconds, and later
        // commands and replies wait behind it.
        main.commandSender.send(AliveRequest("none")) { _, _ -> held.countDown(); latch.await(10, TimeUnit.SECONDS) }
        // Returns only once the block is in place. The caller releases it with countDown, or it
        // releases itself after 10 seconds.
        waitUntil("commands held") { held.count == 0L }
        return latch
    }

    fun signOut() {
        val outcome = Outcome<Unit>()
        // Waits for sign-out to finish but does not assert on the error.
        main.deauthenticate { e -> outcome.set(Unit, e) }
        outcome.await("sign-out of $userId")
    }
}
