// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

public class SessionDescription {
    /**
     * No canonicalForm methods here, unlike the real enum.
     */
    public enum Type { OFFER, PRANSWER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
