// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    /**
     * All arguments are ignored and the factory holds no codecs, whereas WebRTC's factory offers
     * hardware and software encoders.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
