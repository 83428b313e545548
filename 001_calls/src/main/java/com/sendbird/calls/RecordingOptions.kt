/*
 * Bundles the recording type, target directory and file name used to set up a recording. The type
 * enum's Gson names match its lowercased constant names.
 */
package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import java.util.Locale

class RecordingOptions(
    @JvmSynthetic
    internal val recordingType: RecordingType,
    @JvmSynthetic
    internal val directoryPath: String,
    @JvmSynthetic
    internal val fileName: String,
) {
    /**
     * The two-argument form passes an empty fileName.
     */
    constructor(recordingType: RecordingType, directoryPath: String) : this(recordingType, directoryPath, "")

    enum class RecordingType {
        @SerializedName("remote_audio_and_video")
        REMOTE_AUDIO_AND_VIDEO,

        @SerializedName("remote_audio_only")
        REMOTE_AUDIO_ONLY,

        @SerializedName("local_remote_audios")
        LOCAL_REMOTE_AUDIOS,

        @SerializedName("local_audio_remote_audio_and_video")
        LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO,

        @SerializedName("local_audio_and_video_remote_audio")
        LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO;

        override fun toString(): String {
            // Locale.ROOT keeps the result the same on every device, so
            // LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO becomes local_audio_and_video_remote_audio,
            // matching its SerializedName.
            return super.toString().lowercase(Locale.ROOT)
        }
    }
}
