/*
 * Maps between room types and their lowercase wire names: from("large_room_for_audio_only") gives
 * LARGE_ROOM_FOR_AUDIO_ONLY, while null or "medium" gives SMALL_ROOM_FOR_VIDEO.
 */
package com.sendbird.calls

enum class RoomType {
    SMALL_ROOM_FOR_VIDEO,
    LARGE_ROOM_FOR_AUDIO_ONLY;

    /**
     * The wire form, e.g. "small_room_for_video".
     */
    internal val asString: String
        get() = name.lowercase()

    internal companion object {
        /**
         * An unknown or missing type falls back to SMALL_ROOM_FOR_VIDEO.
         */
        fun from(value: String?): RoomType = values().firstOrNull { it.asString == value } ?: SMALL_ROOM_FOR_VIDEO
    }
}
