/*
 * Lists call capabilities; Gson serializes each one, and toString prints it, as its lowercase
 * name.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import java.util.Locale

internal enum class Capability {
    @SerializedName("turn_changed")
    TURN_CHANGED;

    override fun toString(): String {
        return super.toString().lowercase(Locale.ROOT)
    }
}
