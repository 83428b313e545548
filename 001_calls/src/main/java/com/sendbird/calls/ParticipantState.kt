/*
 * Participant lifecycle values; Gson matches the lowercase wire names, and an unknown name reads
 * as null.
 */
package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

enum class ParticipantState {
    @SerializedName("entered")
    ENTERED,
    @SerializedName("connected")
    CONNECTED,
    @SerializedName("exited")
    EXITED
}
