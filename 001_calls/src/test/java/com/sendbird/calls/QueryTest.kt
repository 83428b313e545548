/*
 * Tests paging of call-log and room-list queries, including the busy state, the end of the list
 * and use without a signed-in user. page starts next and returns the Outcome without waiting, so a
 * test can keep one request open while issuing another. The object from holdCommands keeps the
 * signed-in client's requests from finishing until it is counted down, which keeps the first page
 * loading long enough to check the busy path. Results come newest first, and each page holds at
 * most the limit set on the query.
 */
package com.sendbird.calls

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueryTest {
    /**
     * Not awaited here, so the caller decides when to wait and can overlap two requests on one
     * query.
     */
    private fun page(query: DirectCallLogListQuery): Outcome<List<DirectCallLog>> =
        Outcome<List<DirectCallLog>>().also { o -> query.next { logs, e -> o.set(logs, e) } }

    private fun page(query: RoomListQuery): Outcome<List<Room>> =
        Outcome<List<Room>>().also { o -> query.next { rooms, e -> o.set(rooms, e) } }

    @Test
    fun callLogPaging() {
        val alice = Client.sdk(newUserId("alice"))
        val bob = Client.second(newUserId("bob"))
        try {
            // Three calls are dialed and ended one after another, so ids holds them from oldest to
            // newest.
            val ids = (1..3).map {
                val dialed = Outcome<DirectCall>()
                val call = SendBirdCall.dial(DialParams(bob.userId)) { c, e -> dialed.set(c, e) }!!
                dialed.await("dial $it")
                call.end()
                waitUntil("end $it") { call.isEnded }
                call.callId
            }
            val query = SendBirdCall.createDirectCallLogListQuery(DirectCallLogListQuery.Params().setLimit(2))
            val held = alice.holdCommands()
            val first = page(query)
            assertTrue(query.isLoading())
            // A second next while the first is open fails at once with this message; the first
            // request still completes normally after release.
            assertEquals("Query is in progress.", page(query).await("busy").error?.message)
            held.countDown()
            // Newest first with limit 2: the third and second calls, in that order.
            assertEquals(listOf(ids[2], ids[1]), first.await("page 1").value!!.map { it.callId })
            assertTrue(query.hasNext())
            assertEquals(listOf(ids[0]), page(query).await("page 2").value!!.map { it.callId })
            assertFalse(query.hasNext())
            // Asking past the last page yields an empty list and no error.
            assertEquals(emptyList<DirectCallLog>(), page(query).await("past the end").value)
        } finally {
            alice.signOut(); bob.signOut()
        }
        // Created after sign-out; both attempts fail the same way, so a failed request does not
        // leave the query stuck as in progress.
        val signedOut = SendBirdCall.createDirectCallLogListQuery(DirectCallLogListQuery.Params())
        assertEquals("Not authenticated.", page(signedOut).await("signed out").error?.message)
        assertEquals("Not authenticated.", page(signedOut).await("signed out again").error?.message)
    }

    @Test
    fun roomListPaging() {
        val alice = Client.sdk(newUserId("alice"))
        try {
            val ids = (1..3).map {
                val created = Outcome<Room>()
                SendBirdCall.createRoom(RoomParams(RoomType.SMALL_ROOM_FOR_VIDEO)) { r, e -> created.set(r, e) }
                created.await("room $it").value!!.roomId
            }
            val query = SendBirdCall.createRoomListQuery(RoomListQuery.Params().setLimit(2))
            val held = alice.holdCommands()
            val first = page(query)
            // The busy case reports the error code ERR_QUERY_IN_PROGRESS.
            assertEquals(SendBirdError.ERR_QUERY_IN_PROGRESS, page(query).await("busy").error?.code)
            held.countDown()
            val rooms = first.await("page 1").value!!
            assertEquals(listOf(ids[2], ids[1]), rooms.map { it.roomId })
            // The query returns the same Room instance that the cache holds for that id.
            assertSame(rooms[0], SendBirdCall.getCachedRoomById(ids[2]))
            assertTrue(query.hasNext())
            // Only the first entry of page 2 is checked, since more rooms may follow the three
            // made here.
            assertEquals(ids[0], page(query).await("page 2").value!![0].roomId)
            var pages = 0
            // Drains any remaining pages, with a limit of 100 iterations so the loop cannot run
            // forever.
            while (query.hasNext() && pages++ < 100) assertNull(page(query).await("page").error)
            assertEquals(emptyList<Room>(), page(query).await("past the end").value)
        } finally {
            alice.signOut()
        }
    }
}
