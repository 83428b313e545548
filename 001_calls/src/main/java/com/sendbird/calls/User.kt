/*
 * Base user type; Gson reads the id from "user_id", and the id defaults to empty.
 */
package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import java.io.Serializable

open class User internal constructor(
    @SerializedName("user_id") val userId: String = ""
) : Serializable {
    override fun toString(): String = "User(userId=$userId)"
}
