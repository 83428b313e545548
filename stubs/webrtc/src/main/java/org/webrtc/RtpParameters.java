// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

public class RtpParameters {
    public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

    /**
     * The only field here; the real class also holds encodings and codecs.
     */
    public DegradationPreference degradationPreference;

    RtpParameters() {
    }
}
