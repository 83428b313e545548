// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import java.util.List;

/**
 * Lacks the real class's getMid, stop and getCurrentDirection; the mid lives only in a package
 * field here.
 */
public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
            this.streamIds = streamIds;
        }
    }

    private final MediaStreamTrack.MediaType mediaType;
    private volatile RtpTransceiverDirection direction;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    /** Assigned at the first offer, or taken from the remote offer. */
    volatile String mid;
    final long ssrc = 1000 + (long) (Math.random() * 1e9);

    RtpTransceiver(PeerConnection pc, MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction, String mid) {
        this.mediaType = mediaType;
        this.direction = direction;
        this.mid = mid;
        sender = new RtpSender(pc);
        sender.transceiver = this;
        String trackId = java.util.UUID.randomUUID().toString();
        receiver = new RtpReceiver(mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                ? new VideoTrack(trackId, null) : new AudioTrack(trackId));
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public RtpTransceiverDirection getDirection() {
        return direction;
    }

    /**
     * Always succeeds here, without the state check the real transceiver makes.
     */
    public boolean setDirection(RtpTransceiverDirection direction) {
        this.direction = direction;
        return true;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
