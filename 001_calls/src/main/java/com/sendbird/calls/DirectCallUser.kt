/*
 * Extends the serializable User with an optional call role, which Gson reads from the "role" key;
 * toString prints both fields.
 */
package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A user as one side of a direct call.
 */
class DirectCallUser internal constructor(
    userId: String = "",
    @SerializedName("role") val role: DirectCallUserRole? = null
) : User(userId), Serializable {
    override fun toString(): String = "DirectCallUser(userId=$userId, role=$role)"
}
