/*
 * Holds one call's log as Gson reads it from named JSON fields: participants, timing, role, end
 * result and custom items. It implements Serializable so it can be passed along as a whole.
 */
package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import java.io.Serializable

class DirectCallLog internal constructor(
    @SerializedName("call_id") val callId: String? = null,
    @SerializedName("started_at") val startedAt: Long = 0L,
    @SerializedName("ended_at") val endedAt: Long = 0L,
    @SerializedName("duration") val duration: Long = 0,
    @SerializedName("user_role") val myRole: DirectCallUserRole? = null,
    @SerializedName("ended_by") val endedUserId: String? = null,
    @SerializedName("participants") val users: List<DirectCallUser> = listOf(),
    @SerializedName("end_result") val endResult: DirectCallEndResult = DirectCallEndResult.NONE,
    @SerializedName("is_video_call") val isVideoCall: Boolean = false,
    @SerializedName("custom_items") val customItems: Map<String, String>? = null,
    val isFromServer: Boolean = true
): Serializable {
    /**
     * Recomputed on each read from users as the first participant whose role is CALLER, or null if
     * there is none; callee works the same way with CALLEE.
     */
    val caller: DirectCallUser?
        get() = users.firstOrNull { it.role == DirectCallUserRole.CALLER }

    val callee: DirectCallUser?
        get() = users.firstOrNull { it.role == DirectCallUserRole.CALLEE }

    /**
     * Matches participants by user id against endedUserId, so it is null when no listed
     * participant has that id.
     */
    val endedBy: DirectCallUser?
        get() = users.firstOrNull { it.userId == endedUserId }

    /**
     * The setter is private, so only this class can assign it from Kotlin; Gson fills it from
     * call_relay by writing the field directly.
     */
    @SerializedName("call_relay")
    internal var relayProtocol: String? = null
        private set
}
