/*
 * Robolectric unit tests pin down single SDK parts against fixed inputs: in-order delivery of
 * sequenced commands, the bounded and persisted set of processed push ids, rejection of malformed
 * push and API bodies, the error codes the API client reports from the local test server, the
 * video packet-loss rate over merged stats windows, and audio encoder timestamps. Each test builds
 * its own objects. Only the API test needs TestServer, and it touches the server first so the host
 * property exists. The encoder test registers a shadow codec before it creates the encoder.
 */
package com.sendbird.calls

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import com.sendbird.calls.internal.client.ApiClient
import com.sendbird.calls.internal.client.EventDeDuplicator
import com.sendbird.calls.internal.client.SequenceManager
import com.sendbird.calls.internal.command.AuthenticateRequest
import com.sendbird.calls.internal.command.AuthenticateResponse
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.ErrorResponse
import com.sendbird.calls.internal.command.RegisterPushTokenRequest
import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.internal.command.directcall.DialPushCommand
import com.sendbird.calls.internal.command.room.event.RoomDeletedPushCommand
import com.sendbird.calls.internal.model.VideoStat
import com.sendbird.calls.internal.pc.MediaEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.webrtc.RTCStats
import org.webrtc.audio.JavaAudioDeviceModule
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * All instances share one identifier, so only sequenceNumber tells them apart.
     */
    private class Seq(override val sequenceNumber: Int) : Sequential {
        override val identifier = "call"
    }

    @Test
    fun sequenceManagerDeliversInOrder() {
        val delivered = mutableListOf<Int>()
        val manager = SequenceManager().apply { listener = { delivered += it.sequenceNumber } }
        // Traced against the expected list: 2 is held and 0 is delivered. Then -1 passes straight
        // through, and 1 releases itself and the held 2. The second 1 is dropped as a duplicate,
        // and 4 is held until 3 arrives and releases both.
        listOf(2, 0, -1, 1, 1, 4, 3).forEach { manager.insert(Seq(it)) }
        assertEquals(listOf(0, -1, 1, 2, 3, 4), delivered)
    }

    @Test
    fun eventDeDuplicatorLimitAndPersistence() {
        val context = RuntimeEnvironment.getApplication()
        // One more id than the cap, so recording them all pushes the oldest out.
        val ids = (0..EventDeDuplicator.MAX_MESSAGE_ID_SIZE).map { "rule-${UUID.randomUUID()}" }
        val first = EventDeDuplicator(context)
        assertFalse(first.isProcessed(""))
        assertFalse(first.isProcessed(""))
        ids.forEach { assertFalse(first.isProcessed(it)) }
        assertTrue(first.isProcessed(ids.last()))
        // The store stays at the cap: after MAX_MESSAGE_ID_SIZE + 1 distinct ids, one has been
        // evicted.
        assertEquals(EventDeDuplicator.MAX_MESSAGE_ID_SIZE, first.getMessageIdsSize())
        // A new instance on the same context reads the stored ids back: ids[1] survived the
        // eviction and ids[0] did not.
        val reloaded = EventDeDuplicator(context)
        assertTrue(reloaded.isProcessed(ids[1]))
        assertFalse(reloaded.isProcessed(ids[0]))
    }

    @Test
    fun commandFactoryRejectsBadInput() {
        val dial = """{"cmd":"CALL","type":"dial","message_id":"m","payload":{"call_id":"c"}}"""
        assertTrue(CommandFactory.parsePushCommand(dial) is DialPushCommand)
        // Each of these must give null: text that is not JSON, a JSON array, an unknown type, an
        // unknown cmd, and a payload that is an array rather than an object. The input doubles as
        // the assertion message.
        listOf(
            "{not json", "[1, 2]", dial.replace("\"dial\"", "\"nope\""), dial.replace("CALL", "NOPE"),
            """{"cmd":"CALL","type":"dial","payload":[1]}""",
        ).forEach { assertNull(it, CommandFactory.parsePushCommand(it)) }
        // A body with error set to true and no cmd becomes an ErrorResponse carrying code, message
        // and request_id.
        val error = CommandFactory.parsePushCommand("""{"error":true,"code":1400102,"message":"gone","request_id":"r"}""")
        assertEquals(listOf(1400102, "gone", "r"), (error as ErrorResponse).let { listOf(it.code, it.message, it.requestId) })

        val deleted = """{"version":1,"message_id":"m","call_type":"room","type":"room_deleted","payload":{"room_id":"r","deleted_by":"u"}}"""
        assertTrue(CommandFactory.parsePushCommand(deleted) is RoomDeletedPushCommand)
        // Removing the version, the message_id or the whole payload each makes the room push
        // unparseable.
        listOf("\"version\":1,", "\"message_id\":\"m\",", ",\"payload\":{\"room_id\":\"r\",\"deleted_by\":\"u\"}")
            .forEach { assertNull(it, CommandFactory.parsePushCommand(deleted.replace(it, ""))) }

        val login = AuthenticateRequest(APP_ID, "u", null)
        // API replies parse only as a JSON object and only together with the request that produced
        // them.
        assertNull(CommandFactory.parseApiCommand(login, "[]"))
        assertNull(CommandFactory.parseApiCommand(null, "{}"))
        // error set to true wins even though the body also carries a session_token.
        assertTrue(CommandFactory.parseApiCommand(login, """{"error":true,"code":401121,"session_token":"s"}""") is ErrorResponse)
        assertEquals("s", (CommandFactory.parseApiCommand(login, """{"error":false,"session_token":"s"}""") as AuthenticateResponse).sessionToken)
    }

    @Test
    fun apiClientErrorBodies() {
        // Touching the lazy server starts it and sets the host property read on the next line.
        TestServer.server
        val host = System.getProperty("calls.api.host")!!
        val request = RegisterPushTokenRequest("u", "t", false)
        val bad = Outcome<Command>()
        // A bogus token is refused both as the handler's exception and as the ErrorResponse
        // command passed alongside it.
        ApiClient(host, "c1").apply { sessionToken = "bogus" }.send(request) { c, e -> bad.set(c, e) }
        assertEquals(SendBirdError.ERR_NOT_AUTHORIZED, bad.await("bad session").error?.code)
        assertEquals(SendBirdError.ERR_NOT_AUTHORIZED, (bad.value as ErrorResponse).code)
        val none = Outcome<Command>()
        // A client that never got a session token reports USER_NOT_AUTHENTICATED instead.
        ApiClient(host, "c2").send(request) { c, e -> none.set(c, e) }
        assertEquals(SendBirdError.USER_NOT_AUTHENTICATED, none.await("no session").error?.code)
    }

    @Test
    fun videoLossRateCoversTheMergedIntervals() {
        // RTCStats is built by reflection through a declared constructor, with access forced,
        // taking a timestamp and the members map.
        val rtcStats = RTCStats::class.java.getDeclaredConstructor(Double::class.java, Map::class.java).apply { isAccessible = true }
        fun report(lost: Int, received: Long) =
            mapOf("RTCInboundRTPVideoStream_1" to rtcStats.newInstance(0.0, mapOf("packetsLost" to lost, "packetsReceived" to received)))
        // first is passed as the previous stat of the next one, so the later counts are read
        // against 10 lost and 90 received.
        val first = VideoStat(report(10, 90), null)
        // The next stats window holds 100 packets received and none lost since the first.
        val window = VideoStat(emptyMap(), null).apply { merge(VideoStat(report(10, 190), first)) }
        // 10 − 10 = 0 lost over 190 − 90 = 100 received gives 0.0, both on the property and in the
        // JSON field packets_lost_rate.
        assertEquals(0.0, window.packetsLostRate)
        assertEquals(0.0, window.toJson()["packets_lost_rate"].asDouble, 0.0)
    }

    @Test
    fun audioEncoderTimestampsCountEveryChannel() {
        // A shadow AAC encoder whose codec copies each input buffer to the output unchanged.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(65536, 65536) { i, o -> o.put(i) })
        // A list that can be appended from the encoder callback while the test thread polls it.
        val times = CopyOnWriteArrayList<Long>()
        val encoder = MediaEncoder.createAudioEncoder(MediaEncoder.Type.AUDIO)
        encoder.setListener(object : MediaEncoder.MediaEncoderListener {
            override fun onFormatChanged(type: MediaEncoder.Type, mediaFormat: MediaFormat) {}
            override fun onEncoded(type: MediaEncoder.Type, encodedBuffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
                times += bufferInfo.presentationTimeUs
            }
        })
        // Two 10 ms stereo packets at 48000 Hz, joined as the recorder hands them on.
        repeat(3) { encoder.onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 2, 48000, ByteArray(3840))) }
        waitUntil("encoded") { times.size == 3 }
        // Each 3840-byte buffer holds 3840 / (2 bytes × 2 channels) = 960 frames, and 960 / 48000
        // Hz = 20 ms. Counting both channels, timestamps therefore step by 20_000 µs per buffer.
        assertEquals(listOf(0L, 20_000L, 40_000L), times)
        encoder.release {}
    }
}
