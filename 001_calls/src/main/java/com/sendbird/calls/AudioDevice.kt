/*
 * Names the audio outputs a call can report as current or available, or select.
 */
package com.sendbird.calls

enum class AudioDevice {
    SPEAKERPHONE,
    WIRED_HEADSET,
    EARPIECE,
    BLUETOOTH
}
