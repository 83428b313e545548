/*
 * Holds the authentication reply as Gson reads it: the session token, the user and the stats
 * timing, each null when absent.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.User
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class AuthenticateResponse : ApiResponse {
    @SerializedName("session_token")
    val sessionToken: String? = null

    @SerializedName("user")
    val currentUser: User? = null

    @SerializedName("stats_interval")
    val statsInterval: StatsInterval? = null

    /**
     * Both intervals in milliseconds.
     */
    internal class StatsInterval {
        /**
         * Without these keys, stats are measured every second and sent every three seconds.
         */
        @SerializedName("measure_interval")
        val measureInterval: Int = 1000

        @SerializedName("sending_interval")
        val sendingInterval: Int = 3000
    }
}
