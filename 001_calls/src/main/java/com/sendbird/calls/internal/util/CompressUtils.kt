/*
 * Turns text into a compact string and back: compress runs the UTF-8 bytes through a Deflater in 4
 * KB chunks and Base64-encodes the result without line breaks, and uncompress undoes both steps.
 * uncompress does not throw; any decoding or inflating failure is logged and given to the callback
 * as null. Each call creates and ends its own Deflater or Inflater, so calls share no state, and
 * the receiver form only forwards to the two-argument uncompress.
 */
package com.sendbird.calls.internal.util

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * Direct-call SDPs travel deflated and Base64-encoded (NO_WRAP).
 */
internal fun compress(text: String): String {
    val deflater = Deflater()
    val output = ByteArrayOutputStream()
    try {
        deflater.setInput(text.toByteArray(Charsets.UTF_8))
        // finish() marks the input as complete; without it finished() would never become true and
        // the loop below would not end.
        deflater.finish()
        val buffer = ByteArray(4096)
        while (!deflater.finished()) {
            // Only the count that deflate reports is written, so a short last chunk adds no stray
            // bytes.
            output.write(buffer, 0, deflater.deflate(buffer))
        }
    } finally {
        // end() frees the native zlib memory at once, even when deflating throws.
        deflater.end()
    }
    return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
}

/**
 * Calls [callback] at once with the text, or null when [compressed] is not in compress's format.
 */
internal fun uncompress(compressed: String, callback: (String?) -> Unit) {
    val text = try {
        val inflater = Inflater()
        try {
            // Input that is not valid Base64 throws here, and the outer catch turns that into
            // null.
            inflater.setInput(Base64.decode(compressed, Base64.NO_WRAP))
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                // A zero count while the Inflater wants more input or a dictionary means the
                // stream stopped early; breaking avoids looping forever on truncated data.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                output.write(buffer, 0, count)
            }
            // Only a complete stream yields text, so truncated input gives null rather than
            // partial text.
            if (inflater.finished()) output.toString("UTF-8") else null
        } finally {
            inflater.end()
        }
    } catch (e: Exception) {
        Logger.e("[uncompress] failed: ${e.message}")
        null
    }
    // The callback runs exactly once, on the calling thread, before uncompress returns.
    callback(text)
}

/**
 * On the JVM the extension would have the same signature as the top-level uncompress(String,
 * callback), so it needs its own name.
 */
@JvmName("uncompressReceiver")
internal fun String.uncompress(callback: (String?) -> Unit) {
    uncompress(this, callback)
}
