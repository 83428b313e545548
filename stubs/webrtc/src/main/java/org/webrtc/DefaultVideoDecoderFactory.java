// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    /**
     * eglContext is ignored and the factory holds no codecs, whereas WebRTC's factory offers
     * hardware and software decoders.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
