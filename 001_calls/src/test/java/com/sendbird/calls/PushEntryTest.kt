/*
 * Tests push-token registration, push payload handling and per-call custom items through the
 * SendBirdCall entry points against the shared TestServer. Callback APIs are turned into awaited
 * Outcome results, so each step finishes before the next assertion runs. dials counts dial
 * messages in the server's FCM outbox for one token, which shows which registered tokens a dial
 * reached. The tests share the server and the SDK singleton, so every test signs its clients out
 * in a finally block.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.SendBirdCallListener
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import com.sendbird.calls.shadow.com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PushEntryTest {
    /**
     * Passes a handler that stores only the error, waits for it under the label what, and returns
     * that error, so null means the call succeeded.
     */
    private fun complete(what: String, action: (CompletionHandler) -> Unit): SendBirdException? {
        val o = Outcome<Unit>()
        action { e -> o.set(Unit, e) }
        return o.await(what).error
    }

    /**
     * Dials through the client's own main instance and fails the test on any error, so the value!!
     * below only runs after a successful dial.
     */
    private fun Client.dialed(calleeId: String): DirectCall {
        val o = Outcome<DirectCall>()
        main.dial(DialParams(calleeId)) { c, e -> o.set(c, e) }
        assertNull(o.await("dial").error)
        return o.value!!
    }

    /**
     * Counts outbox entries for the token that contain the literal "type":"dial". Example: after
     * one dial to a user with t1 and t2 registered, both tokens give 1.
     */
    private fun dials(token: String) = TestServer.server.fcmOutbox(token).count { "\"type\":\"dial\"" in it }

    /**
     * A random token per use keeps pushes from other tests or runs out of this test's counts,
     * since the outbox is kept per token on a shared server.
     */
    private fun token() = "token-${UUID.randomUUID()}"

    @Test
    fun registerAndUnregisterPushTokens() {
        // Reads the shared server once before the SDK is initialised against APP_ID.
        TestServer.server
        SendBirdCall.init(RuntimeEnvironment.getApplication(), APP_ID)
        // The sign-out result is ignored; it only makes sure the next three calls run
        // unauthenticated and fail with the same message.
        complete("sign-out") { SendBirdCall.deauthenticate(it) }
        assertEquals("Not authenticated.", complete("register") { SendBirdCall.registerPushToken("t", false, it) }?.message)
        assertEquals("Not authenticated.", complete("unregister") { SendBirdCall.unregisterPushToken("t", it) }?.message)
        assertEquals("Not authenticated.", complete("unregister all") { SendBirdCall.unregisterAllPushTokens(it) }?.message)

        val bob = Client.sdk(newUserId("bob"))
        val alice = Client.second(newUserId("alice"))
        val (t1, t2, t3) = listOf(token(), token(), token())
        try {
            assertNull(complete("register t1") { SendBirdCall.registerPushToken(t1, false, it) })
            assertNull(complete("register t2") { SendBirdCall.registerPushToken(t2, false, it) })
            alice.dialed(bob.userId)
            // Both tokens are registered for bob, so one dial pushes to each of them once.
            assertEquals(listOf(1, 1), listOf(dials(t1), dials(t2)))
            assertNull(complete("unregister t1") { SendBirdCall.unregisterPushToken(t1, it) })
            alice.dialed(bob.userId)
            // t1 was unregistered, so it stays at 1 while t2 rises to 2.
            assertEquals(listOf(1, 2), listOf(dials(t1), dials(t2)))
            assertNull(complete("unregister all") { SendBirdCall.unregisterAllPushTokens(it) })
            assertNull(complete("register t3") { SendBirdCall.registerPushToken(t3, false, it) })
            alice.dialed(bob.userId)
            // Unregister-all also removed t2, so only t3 gets the third dial: counts 1, 2, 1.
            assertEquals(listOf(1, 2, 1), listOf(dials(t1), dials(t2), dials(t3)))
        } finally {
            alice.signOut(); bob.signOut()
        }
    }

    @Test
    fun firebaseAndWebhookPushesRing() {
        TestServer.server
        SendBirdCall.init(RuntimeEnvironment.getApplication(), APP_ID)
        val bobId = newUserId("bob")
        // Bob signs in through the SDK singleton directly, so the listener added below on
        // SendBirdCall is the one that hears his ringing.
        val signIn = Outcome<User>()
        SendBirdCall.authenticate(AuthenticateParams(bobId)) { u, e -> signIn.set(u, e) }
        assertNull(signIn.await("sign-in").error)
        // Call ids are appended in the order the calls ring, so the final list also checks order.
        val rung = mutableListOf<String?>()
        SendBirdCall.addListener("push", object : SendBirdCallListener() {
            override fun onRinging(call: DirectCall) { rung += call.callId }
        })
        val alice = Client.second(newUserId("alice"))
        val token = token()
        try {
            assertNull(complete("register") { SendBirdCall.registerPushToken(token, false, it) })
            val callA = alice.dialed(bobId).callId
            val callB = alice.dialed(bobId).callId
            // The first two outbox messages for the token, in outbox order: a comes from the first
            // dial and b from the second.
            val (a, b) = TestServer.server.fcmOutbox(token)
            // Copies payload a but addresses it to a client id other than this one.
            val forOther = JsonParser.parseString(a).asJsonObject.apply {
                addProperty("receiver_type", "client")
                addProperty("client_id", "another-client")
            }.toString()
            // Payload a placed under the "data" key is not taken as a call push, so the method
            // returns false.
            assertFalse(SendBirdCall.handleFirebaseMessageData(mapOf("data" to a)))
            // Returns true because the message is recognised, yet it must not ring; the check that
            // only callB rang shows it was dropped.
            assertTrue(SendBirdCall.handleFirebaseMessageData(mapOf("sendbird_call" to forOther)))
            assertTrue(SendBirdCall.handleFirebaseMessageData(mapOf("sendbird_call" to b)))
            waitUntil("FCM ringing") { rung.isNotEmpty() }
            assertEquals(listOf(callB), rung)

            // The webhook body wraps only the "command" object of payload a under "sendbird_call";
            // ringing it adds callA after callB.
            val webhook = JsonObject().apply { add("sendbird_call", JsonParser.parseString(a).asJsonObject["command"]) }
            assertTrue(SendBirdCall.handleWebhookCommand(webhook.toString()))
            waitUntil("webhook ringing") { rung.size == 2 }
            assertEquals(listOf(callB, callA), rung)
        } finally {
            SendBirdCall.removeListener("push")
            complete("sign-out") { SendBirdCall.deauthenticate(it) }
            alice.signOut()
        }
    }

    @Test
    fun customItemsByCallId() {
        // The SDK client and the second client sign in as the same user, so updates made through
        // SendBirdCall act on a call that the second client dialed.
        val aliceId = newUserId("alice")
        val sdk = Client.sdk(aliceId)
        val alice = Client.second(aliceId)
        val bob = Client.second(newUserId("bob"))
        // The affected-keys argument is dropped; only the item map and the error are kept.
        fun items(what: String, action: (CustomItemsHandler) -> Unit): Outcome<Map<String, String>> =
            Outcome<Map<String, String>>().also { o -> action { items, _, e -> o.set(items, e) } }.await(what)
        try {
            // Dialed with a null handler, so callId may still be null when dial returns; the wait
            // below also covers its arrival.
            val held = SendBirdCall.dial(DialParams(bob.userId), null)!!
            val other = alice.dialed(bob.userId)
            // Routes this call's events into alice.events, which the delete-all check reads later.
            other.setListener(alice.listener())
            waitUntil("both ring") { bob.ringing.size == 2 && held.callId != null }
            // Bob's side of the call dialed by the second client, found by call id because he is
            // ringing for two calls.
            val ringing = bob.ringing.first { it.callId == other.callId }
            val id = other.callId!!
            assertNull(items("update") { SendBirdCall.updateCustomItems(id, mapOf("k1" to "v1", "k2" to "v2"), it) }.error)
            // Waits for the change to reach both the callee's ringing call and the caller's own
            // call object.
            waitUntil("update pushed") { ringing.customItems == mapOf("k1" to "v1", "k2" to "v2") && other.customItems == ringing.customItems }
            assertNull(items("delete") { SendBirdCall.deleteCustomItems(id, setOf("k1"), it) }.error)
            waitUntil("delete pushed") { ringing.customItems == mapOf("k2" to "v2") }
            assertNull(items("delete all") { SendBirdCall.deleteAllCustomItems(id, it) }.error)
            // Delete-all must reach the caller's listener naming k2, the only key left after k1
            // was deleted.
            waitUntil("delete all pushed") { ringing.customItems.isEmpty() && "itemsDeleted:[k2]" in alice.events }
            assertEquals(SendBirdError.ERR_CALL_DOES_NOT_EXIST, items("unknown call") { SendBirdCall.updateCustomItems("no-such-call", mapOf("k" to "v"), it) }.error?.code)

            // The handler receives the call's full item map.
            assertEquals(mapOf("h" to "1"), items("held") { SendBirdCall.updateCustomItems(held.callId!!, mapOf("h" to "1"), it) }.value)
            // Checked without waiting: the held call already carries the items when the handler
            // has run.
            assertEquals(mapOf("h" to "1"), held.customItems)
        } finally {
            sdk.signOut(); alice.signOut(); bob.signOut()
        }
    }
}
