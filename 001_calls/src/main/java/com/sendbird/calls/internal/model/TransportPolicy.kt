/*
 * Gson reads the JSON values "all" and "relay" into these two policies.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal enum class TransportPolicy {
    @SerializedName("all")
    ALL,

    @SerializedName("relay")
    RELAY
}
