package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DirectCallSnapshot {
    @SerializedName("call_id")
    val callId: String = ""
}
