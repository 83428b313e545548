/*
 * Room lifecycle values, matched by Gson to lowercase wire strings.
 */
package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

enum class RoomState {
    @SerializedName("open")
    OPEN,
    @SerializedName("deleted")
    DELETED
}
