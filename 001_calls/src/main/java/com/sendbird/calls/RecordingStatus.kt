/*
 * Recording state whose Gson names, none and recording, are also what toString yields by
 * lowercasing with Locale.ROOT.
 */
package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import java.util.Locale

enum class RecordingStatus {
    @SerializedName("none")
    NONE,

    @SerializedName("recording")
    RECORDING;

    override fun toString(): String {
        return super.toString().lowercase(Locale.ROOT)
    }
}
