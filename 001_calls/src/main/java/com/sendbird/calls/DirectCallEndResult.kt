/*
 * Lists the ways a call can end; Gson maps the first eight to and from snake_case wire names,
 * while the last three carry no wire name.
 */
package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import java.util.Locale

enum class DirectCallEndResult {
    @SerializedName("none")
    NONE,
    @SerializedName("no_answer")
    NO_ANSWER,
    @SerializedName("canceled")
    CANCELED,
    @SerializedName("declined")
    DECLINED,
    @SerializedName("completed")
    COMPLETED,
    @SerializedName("timed_out")
    TIMED_OUT,
    @SerializedName("connection_lost")
    CONNECTION_LOST,
    @SerializedName("unknown")
    UNKNOWN,
    DIAL_FAILED,
    ACCEPT_FAILED,
    OTHER_DEVICE_ACCEPTED;

    /**
     * Lowercases with Locale.ROOT, so the result is the same in any device language: TIMED_OUT
     * gives timed_out.
     */
    override fun toString(): String {
        return super.toString().lowercase(Locale.ROOT)
    }
}
