// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.webrtc.MediaStreamTrack.MediaType;
import org.webrtc.RtpTransceiver.RtpTransceiverDirection;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Plain peer connection: writes and reads a minimal SDP, gathers one loopback host
 * candidate per m-line, and connects once both descriptions are set, signaling is stable and a
 * remote candidate of the current ICE generation is known. No media crosses: each side makes its
 * own remote frames and audio chunks while connected. Callbacks run on one worker thread per pc.
 */
public class PeerConnection {
    /**
     * Several enums hold only the values this program uses; WebRTC's have more, such as
     * TcpCandidatePolicy.ENABLED and ContinualGatheringPolicy.GATHER_ONCE.
     */
    public enum TcpCandidatePolicy { DISABLED }

    public enum BundlePolicy { BALANCED }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum KeyType { ECDSA }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum IceTransportsType { RELAY, ALL }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onTrack(RtpTransceiver transceiver);
    }

    public static class IceServer {
        final List<String> urls;
        final String username;
        final String password;

        private IceServer(Builder builder) {
            urls = builder.urls;
            username = builder.username;
            password = builder.password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(this);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;
        public boolean enableDtlsSrtp;
        public SdpSemantics sdpSemantics;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        /**
         * Only iceTransportsType gets a default; WebRTC's constructor also presets bundlePolicy,
         * rtcpMuxPolicy, keyType and the other policies, which stay null here.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final Random RANDOM = new Random();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final JavaAudioDeviceModule audioDeviceModule;
    private final ScheduledExecutorService worker;
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final Runnable audioChunk = this::audioChunk;
    private final long sessionId = Math.abs(RANDOM.nextLong() % 1_000_000_000_000L);
    /**
     * Random hex bytes with no certificate behind them; WebRTC's fingerprint is the hash of its
     * own DTLS certificate, and no DTLS handshake happens here.
     */
    private final String fingerprint = randomFingerprint();
    private volatile boolean closed;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private RTCConfiguration configuration;
    private SignalingState signaling = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private List<List<String>> localSections = new ArrayList<>();
    private List<List<String>> remoteSections = new ArrayList<>();
    private int sdpVersion = 1;
    private int nextMid;
    private String ufrag;
    private String pwd;
    private String remoteUfrag;
    private int generation;
    private int gatheredGeneration = -1;
    private int connectedGeneration = -1;
    private int localPort;
    private final List<String> remoteCandidates = new ArrayList<>();
    private JavaI420Buffer remoteFrame;
    // Counters of what this pc really passed, for getStats.
    private long audioPacketsSent;
    private long audioPacketsReceived;
    private long videoFramesSent;
    private int sentWidth;
    private int sentHeight;
    private long videoFramesReceived;
    private long videoBytesReceived;
    private double interFrameDelay;
    private double interFrameDelaySquared;
    private long lastReceivedNs;
    private double lastTimestampUs;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
        this.factory = factory;
        this.configuration = configuration;
        this.observer = observer;
        audioDeviceModule = factory.audioDeviceModule;
        String name = "PeerConnection-" + COUNT.incrementAndGet();
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        worker.scheduleAtFixedRate(this::remoteVideoFrame, 66, 66, TimeUnit.MILLISECONDS);
    }

    // ---- public API ----

    public synchronized boolean setConfiguration(RTCConfiguration config) {
        // The config is stored without any check and true is always returned, where WebRTC returns
        // false for a change it refuses; ice servers and iceTransportsType are never read, so even
        // RELAY still yields the loopback host candidate.
        configuration = config;
        return true;
    }

    public List<RtpTransceiver> getTransceivers() {
        return Collections.unmodifiableList(transceivers);
    }

    public RtpTransceiver addTransceiver(MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        // A null init throws here, while WebRTC substitutes a default init.
        RtpTransceiver transceiver = new RtpTransceiver(this, mediaType, init.direction, null);
        if (init.streamIds != null) transceiver.getSender().setStreams(init.streamIds);
        transceivers.add(transceiver);
        return transceiver;
    }

    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) return;
        if (signaling != SignalingState.STABLE && signaling != SignalingState.HAVE_LOCAL_OFFER) {
            post(() -> sdpObserver.onCreateFailure("createOffer in state " + signaling));
            return;
        }
        boolean restart = false;
        if (constraints != null) {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                // Only the IceRestart key is read; others, such as OfferToReceiveAudio, have no
                // effect here, unlike in WebRTC.
                if ("IceRestart".equals(pair.getKey()) && "true".equals(pair.getValue())) restart = true;
            }
        }
        if (ufrag == null) newIceCredentials();
        else if (restart) newGeneration();
        List<String> mids = new ArrayList<>();
        StringBuilder media = new StringBuilder();
        for (RtpTransceiver t : transceivers) {
            if (t.mid == null) t.mid = String.valueOf(nextMid++);
            mids.add(t.mid);
            boolean video = t.getMediaType() == MediaType.MEDIA_TYPE_VIDEO;
            // Fixed codec lists, not the codecs the factory's encoder and decoder factories
            // support as in WebRTC, and no fmtp or rtcp-fb lines follow.
            List<String> rtpmaps = video
                    ? List.of("a=rtpmap:96 VP8/90000", "a=rtpmap:98 VP9/90000", "a=rtpmap:102 H264/90000")
                    : List.of("a=rtpmap:111 opus/48000/2", "a=rtpmap:103 ISAC/16000");
            appendSection(media, video, t.mid, t, video ? "96 98 102" : "111 103", "actpass", dirName(t.getDirection()), rtpmaps);
        }
        String sdp = session(mids) + media;
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) return;
        if (signaling != SignalingState.HAVE_REMOTE_OFFER && signaling != SignalingState.HAVE_LOCAL_PRANSWER) {
            post(() -> sdpObserver.onCreateFailure("createAnswer without a remote offer"));
            return;
        }
        if (ufrag == null) newIceCredentials();
        List<String> mids = new ArrayList<>();
        StringBuilder media = new StringBuilder();
        for (List<String> section : remoteSections) {
            String mid = attr(section, "a=mid:");
            RtpTransceiver t = byMid(mid);
            String[] mLine = section.get(0).split(" ", 4);
            List<String> rtpmaps = new ArrayList<>();
            for (String line : section) if (line.startsWith("a=rtpmap:")) rtpmaps.add(line);
            mids.add(mid);
            String offered = direction(section);
            boolean send = t != null && sends(dirName(t.getDirection())) && receives(offered);
            boolean receive = t != null && receives(dirName(t.getDirection())) && sends(offered);
            appendSection(media, mLine[0].equals("m=video"), mid, t, mLine.length > 3 ? mLine[3] : "", "active",
                    send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive"), rtpmaps);
        }
        String sdp = session(mids) + media;
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp)));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) return;
        SignalingState next = nextSignaling(true, sdp.type);
        if (next == null) {
            post(() -> sdpObserver.onSetFailure("Cannot set local " + sdp.type + " in state " + signaling));
            return;
        }
        if (ufrag == null) newIceCredentials();
        // Any text is accepted; WebRTC parses the description and calls onSetFailure when it is
        // malformed.
        localDescription = sdp;
        localSections = sections(sdp.description);
        changeSignaling(next);
        post(sdpObserver::onSetSuccess);
        if (gatheredGeneration != generation) {
            gatheredGeneration = generation;
            // A random port with no socket bound; WebRTC gathers candidates on real interfaces
            // and, with ice servers, reflexive and relay ones too.
            localPort = 50000 + RANDOM.nextInt(15000);
            post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
            for (int i = 0; i < localSections.size(); i++) {
                IceCandidate candidate = new IceCandidate(attr(localSections.get(i), "a=mid:"), i, localCandidate());
                post(() -> observer.onIceCandidate(candidate));
            }
            post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
        }
        checkConnected();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) return;
        SignalingState next = nextSignaling(false, sdp.type);
        if (next == null) {
            post(() -> sdpObserver.onSetFailure("Cannot set remote " + sdp.type + " in state " + signaling));
            return;
        }
        // Likewise unvalidated, whereas WebRTC rejects a remote description lacking, for example,
        // ICE credentials or a fingerprint.
        List<List<String>> sections = sections(sdp.description);
        String newUfrag = sections.isEmpty() ? null : attr(sections.get(0), "a=ice-ufrag:");
        if (sdp.type == SessionDescription.Type.OFFER && remoteUfrag != null && !remoteUfrag.equals(newUfrag)) {
            newGeneration();
        }
        List<RtpTransceiver> added = new ArrayList<>();
        if (sdp.type == SessionDescription.Type.OFFER) {
            for (int i = 0; i < sections.size(); i++) {
                List<String> section = sections.get(i);
                String mid = attr(section, "a=mid:");
                if (mid == null) mid = String.valueOf(i);
                if (byMid(mid) != null) continue;
                MediaType type = section.get(0).startsWith("m=video") ? MediaType.MEDIA_TYPE_VIDEO : MediaType.MEDIA_TYPE_AUDIO;
                RtpTransceiver t = new RtpTransceiver(this, type, reverse(direction(section)), mid);
                transceivers.add(t);
                added.add(t);
                try {
                    nextMid = Math.max(nextMid, Integer.parseInt(mid) + 1);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        remoteUfrag = newUfrag;
        remoteDescription = sdp;
        remoteSections = sections;
        for (List<String> section : sections) {
            for (String line : section) if (line.startsWith("a=candidate:")) remoteCandidates.add(line.substring(2));
        }
        changeSignaling(next);
        // onTrack fires for every newly offered section, even recvonly or inactive ones; WebRTC
        // fires it only when the remote side sends on that transceiver.
        for (RtpTransceiver t : added) post(() -> observer.onTrack(t));
        post(sdpObserver::onSetSuccess);
        checkConnected();
    }

    public synchronized SessionDescription getLocalDescription() {
        if (localDescription == null || gatheredGeneration != generation) return localDescription;
        StringBuilder sdp = new StringBuilder();
        String candidateLine = "a=" + localCandidate() + "\r\n";
        boolean inMedia = false;
        for (String line : localDescription.description.split("\r?\n")) {
            if (line.startsWith("m=") && inMedia) sdp.append(candidateLine);
            inMedia |= line.startsWith("m=");
            if (!line.isEmpty()) sdp.append(line).append("\r\n");
        }
        if (inMedia) sdp.append(candidateLine);
        return new SessionDescription(localDescription.type, sdp.toString());
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized SignalingState signalingState() {
        return signaling;
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed) return false;
        // Any candidate is stored, even before a remote description; WebRTC returns false then,
        // and for a candidate it cannot parse.
        remoteCandidates.add(candidate.sdp);
        checkConnected();
        return true;
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        if (closed) return false;
        for (IceCandidate candidate : candidates) remoteCandidates.remove(candidate.sdp);
        return true;
    }

    /**
     * Values come from this pc's own counters and fixed ids, not from measured transports as in
     * WebRTC.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        if (callback != null) post(() -> callback.onStatsDelivered(report()));
    }

    /** Test hook: reports this ICE state (and the matching connection state) as if the network did. */
    public void simulateIceConnectionChange(IceConnectionState state) {
        post(() -> {
            if (state == IceConnectionState.CONNECTED || state == IceConnectionState.COMPLETED) {
                synchronized (this) {
                    connectedGeneration = generation;
                }
            }
            iceState(state);
            observer.onIceConnectionChange(state);
            observer.onConnectionChange(connectionState(state));
        });
    }

    /** Ends every callback, timer and thread of this pc. */
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            signaling = SignalingState.CLOSED;
            iceState = IceConnectionState.CLOSED;
        }
        worker.shutdownNow();
        if (audioDeviceModule != null) audioDeviceModule.setActive(audioChunk, false);
        for (RtpTransceiver t : transceivers) t.getSender().setTrack(null, false);
        factory.removed(this);
    }

    public void dispose() {
        // WebRTC's dispose also frees the senders, receivers, transceivers and native peer
        // connection after closing; here it only closes.
        close();
    }

    // ---- engine side ----

    private void post(Runnable task) {
        try {
            worker.execute(() -> {
                if (!closed) task.run();
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void newIceCredentials() {
        ufrag = random(8);
        pwd = random(24);
    }

    private void newGeneration() {
        newIceCredentials();
        generation++;
        remoteCandidates.clear();
    }

    private String localCandidate() {
        return "candidate:1 1 udp 2122260223 127.0.0.1 " + localPort + " typ host generation 0";
    }

    private SignalingState nextSignaling(boolean local, SessionDescription.Type type) {
        SignalingState offer = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState theirOffer = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        SignalingState pranswer = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
        switch (type) {
            case OFFER:
                return signaling == SignalingState.STABLE || signaling == offer ? offer : null;
            case PRANSWER:
                return signaling == theirOffer || signaling == pranswer ? pranswer : null;
            default:
                return signaling == theirOffer || signaling == pranswer ? SignalingState.STABLE : null;
        }
    }

    private void changeSignaling(SignalingState next) {
        if (signaling == next) return;
        signaling = next;
        post(() -> observer.onSignalingChange(next));
    }

    /** The connect rule, once per ICE generation. */
    private void checkConnected() {
        if (localDescription == null || remoteDescription == null || signaling != SignalingState.STABLE
                || remoteCandidates.isEmpty() || connectedGeneration == generation) {
            return;
        }
        connectedGeneration = generation;
        post(() -> {
            iceState(IceConnectionState.CHECKING);
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
        });
        post(() -> {
            iceState(IceConnectionState.CONNECTED);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        });
        post(() -> observer.onConnectionChange(PeerConnectionState.CONNECTING));
        post(() -> observer.onConnectionChange(PeerConnectionState.CONNECTED));
    }

    private boolean isConnected() {
        return iceState == IceConnectionState.CONNECTED || iceState == IceConnectionState.COMPLETED;
    }

    private void iceState(IceConnectionState state) {
        iceState = state;
        if (audioDeviceModule != null) audioDeviceModule.setActive(audioChunk, isConnected());
    }

    private static PeerConnectionState connectionState(IceConnectionState state) {
        switch (state) {
            case NEW:
                return PeerConnectionState.NEW;
            case CHECKING:
                return PeerConnectionState.CONNECTING;
            case CONNECTED:
            case COMPLETED:
                return PeerConnectionState.CONNECTED;
            case DISCONNECTED:
                return PeerConnectionState.DISCONNECTED;
            case FAILED:
                return PeerConnectionState.FAILED;
            default:
                return PeerConnectionState.CLOSED;
        }
    }

    /** Called by the audio module every 10 ms while this pc is connected. */
    private synchronized void audioChunk() {
        if (closed || !isConnected()) return;
        for (RtpTransceiver t : transceivers) {
            if (t.getMediaType() != MediaType.MEDIA_TYPE_AUDIO) continue;
            MediaStreamTrack sent = t.getSender().track();
            if (sent != null && sent.enabled() && sends(direction(section(localSections, t.mid)))) audioPacketsSent++;
            if (t.getReceiver().track().enabled() && sends(direction(section(remoteSections, t.mid)))) audioPacketsReceived++;
        }
    }

    /** A frame passed by the sender of the transceiver's track. */
    synchronized void videoSent(RtpTransceiver t, VideoFrame frame) {
        if (closed || !isConnected() || !sends(direction(section(localSections, t.mid)))) return;
        videoFramesSent++;
        sentWidth = frame.getRotatedWidth();
        sentHeight = frame.getRotatedHeight();
    }

    /** Runs on the worker at about 15 fps: remote video tracks get a frame while the remote side sends video. */
    private void remoteVideoFrame() {
        if (closed || !isConnected()) return;
        List<VideoTrack> tracks = new ArrayList<>();
        VideoFrame frame;
        synchronized (this) {
            for (RtpTransceiver t : transceivers) {
                MediaStreamTrack track = t.getReceiver().track();
                if (t.getMediaType() == MediaType.MEDIA_TYPE_VIDEO && track.enabled()
                        && sends(direction(section(remoteSections, t.mid)))) {
                    tracks.add((VideoTrack) track);
                }
            }
            if (tracks.isEmpty()) return;
            if (remoteFrame == null) remoteFrame = JavaI420Buffer.solid(640, 480, 150, 60, 170);
            long now = System.nanoTime();
            frame = new VideoFrame(remoteFrame, 0, now);
            if (lastReceivedNs != 0) {
                double delay = (now - lastReceivedNs) / 1e9;
                interFrameDelay += delay;
                interFrameDelaySquared += delay * delay;
            }
            lastReceivedNs = now;
            videoFramesReceived += tracks.size();
            videoBytesReceived += (long) remoteFrame.size() * tracks.size();
        }
        for (VideoTrack track : tracks) track.deliver(frame);
    }

    private synchronized RTCStatsReport report() {
        double ts = Math.max(lastTimestampUs, System.currentTimeMillis() * 1000.0);
        lastTimestampUs = ts;
        Map<String, RTCStats> map = new LinkedHashMap<>();
        if (isConnected() && !remoteCandidates.isEmpty()) {
            String[] remote = remoteCandidates.get(remoteCandidates.size() - 1).split(" ");
            String localId = "RTCIceCandidate_L" + localPort;
            String remoteId = "RTCIceCandidate_R" + (remote.length > 5 ? remote[5] : "");
            String pairId = "RTCIceCandidatePair_" + localId.substring(16) + "_" + remoteId.substring(16);
            put(map, ts, localId, "isRemote", false, "networkType", "wifi", "ip", "127.0.0.1", "port", localPort,
                    "protocol", "udp", "candidateType", "host");
            if (remote.length > 7 && remote[5].matches("\\d+")) {
                put(map, ts, remoteId, "isRemote", true, "ip", remote[4], "port", Integer.valueOf(remote[5]),
                        "protocol", remote[2], "candidateType", remote[7]);
            }
            put(map, ts, pairId, "localCandidateId", localId, "remoteCandidateId", remoteId, "state", "succeeded");
            put(map, ts, "RTCTransport_0_1", "selectedCandidatePairId", pairId, "dtlsState", "connected");
        }
        for (RtpTransceiver t : transceivers) {
            if (t.mid == null) continue;
            boolean video = t.getMediaType() == MediaType.MEDIA_TYPE_VIDEO;
            String kind = video ? "video" : "audio";
            String codecId = codec(map, ts, t, kind);
            long in = t.ssrc;
            long out = t.ssrc + 1;
            if (!video) {
                put(map, ts, "RTCInboundRTPAudioStream_" + in, "kind", kind, "codecId", codecId, "jitter", 0.0,
                        "packetsLost", 0, "packetsReceived", audioPacketsReceived);
                put(map, ts, "RTCOutboundRTPAudioStream_" + out, "kind", kind, "packetsSent", audioPacketsSent,
                        "retransmittedPacketsSent", BigInteger.ZERO);
                put(map, ts, "RTCRemoteInboundRtpAudioStream_" + out, "kind", kind, "roundTripTime", 0.0);
                put(map, ts, "RTCMediaStreamTrack_receiver_" + t.mid, "kind", kind);
                continue;
            }
            put(map, ts, "RTCInboundRTPVideoStream_" + in, "kind", kind, "codecId", codecId, "firCount", 0L,
                    "pliCount", 0L, "nackCount", 0L, "qpSum", BigInteger.ZERO,
                    "bytesReceived", BigInteger.valueOf(videoBytesReceived), "packetsReceived", videoFramesReceived,
                    "headerBytesReceived", BigInteger.valueOf(videoFramesReceived * 12), "packetsLost", 0,
                    "framesDecoded", videoFramesReceived, "keyFramesDecoded", Math.min(videoFramesReceived, 1L),
                    "totalInterFrameDelay", interFrameDelay, "totalSquaredInterFrameDelay", interFrameDelaySquared,
                    "totalDecodeTime", 0.0);
            long w = videoFramesReceived > 0 ? remoteFrame.getWidth() : 0;
            long h = videoFramesReceived > 0 ? remoteFrame.getHeight() : 0;
            put(map, ts, "RTCMediaStreamTrack_receiver_" + t.mid, "kind", kind, "frameWidth", w, "frameHeight", h,
                    "framesReceived", videoFramesReceived, "framesDropped", 0L, "freezeCount", 0L, "pauseCount", 0L,
                    "jitterBufferDelay", 0.0, "jitterBufferEmittedCount", BigInteger.valueOf(videoFramesReceived),
                    "totalFreezesDuration", 0.0, "totalPausesDuration", 0.0, "totalFramesDuration", interFrameDelay,
                    "sumOfSquaredFramesDuration", interFrameDelaySquared);
            put(map, ts, "RTCMediaStreamTrack_sender_" + t.mid, "kind", kind, "frameWidth", (long) sentWidth,
                    "frameHeight", (long) sentHeight);
            MediaStreamTrack track = t.getSender().track();
            VideoSource source = track instanceof VideoTrack ? ((VideoTrack) track).source : null;
            if (source != null) {
                synchronized (source) {
                    put(map, ts, "RTCVideoSource_" + t.mid, "kind", kind, "width", (long) source.width,
                            "height", (long) source.height, "framesPerSecond", source.framesPerSecond());
                }
            }
            put(map, ts, "RTCOutboundRTPVideoStream_" + out, "kind", kind, "packetsSent", videoFramesSent,
                    "retransmittedPacketsSent", BigInteger.ZERO, "qualityLimitationReason", "none",
                    "qualityLimitationResolutionChanges", 0L);
            put(map, ts, "RTCRemoteInboundRtpVideoStream_" + out, "kind", kind, "roundTripTime", 0.0);
        }
        return new RTCStatsReport(ts, map);
    }

    /** The codec entry of the first payload type the remote description gives this transceiver. */
    private String codec(Map<String, RTCStats> map, double ts, RtpTransceiver t, String kind) {
        List<String> section = section(remoteSections, t.mid);
        if (section == null) return null;
        String[] mLine = section.get(0).split(" ");
        if (mLine.length < 4) return null;
        String name = attr(section, "a=rtpmap:" + mLine[3] + " ");
        if (name == null) return null;
        String id = "RTCCodec_" + t.mid + "_Inbound_" + mLine[3];
        put(map, ts, id, "payloadType", Long.valueOf(mLine[3]), "mimeType", kind + "/" + name.split("/")[0]);
        return id;
    }

    private static void put(Map<String, RTCStats> map, double ts, String id, Object... members) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < members.length; i += 2) values.put((String) members[i], members[i + 1]);
        map.put(id, new RTCStats(ts, values));
    }

    // ---- SDP ----

    private String session(List<String> mids) {
        return "v=0\r\no=- " + sessionId + " " + sdpVersion++ + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE " + String.join(" ", mids) + "\r\n";
    }

    private void appendSection(StringBuilder b, boolean video, String mid, RtpTransceiver t, String payloadTypes,
                               String setup, String direction, List<String> rtpmaps) {
        b.append("m=").append(video ? "video" : "audio").append(" 9 UDP/TLS/RTP/SAVPF ").append(payloadTypes).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                .append("a=ice-pwd:").append(pwd).append("\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                .append("a=setup:").append(setup).append("\r\n")
                .append("a=rtcp-mux\r\n")
                .append("a=").append(direction).append("\r\n");
        MediaStreamTrack track = t != null ? t.getSender().track() : null;
        if (track != null) {
            List<String> streams = t.getSender().streams;
            b.append("a=msid:").append(streams.isEmpty() ? "-" : streams.get(0)).append(" ").append(track.id).append("\r\n");
        }
        for (String line : rtpmaps) b.append(line).append("\r\n");
    }

    /** Media sections of an SDP, each a list of its lines starting with the m-line. */
    private static List<List<String>> sections(String sdp) {
        List<List<String>> sections = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) sections.add(new ArrayList<>());
            if (!sections.isEmpty() && !line.isEmpty()) sections.get(sections.size() - 1).add(line);
        }
        return sections;
    }

    private static String attr(List<String> section, String prefix) {
        if (section != null) {
            for (String line : section) if (line.startsWith(prefix)) return line.substring(prefix.length());
        }
        return null;
    }

    private static List<String> section(List<List<String>> sections, String mid) {
        if (mid == null) return null;
        for (List<String> section : sections) if (mid.equals(attr(section, "a=mid:"))) return section;
        return null;
    }

    private RtpTransceiver byMid(String mid) {
        for (RtpTransceiver t : transceivers) if (mid != null && mid.equals(t.mid)) return t;
        return null;
    }

    /** The direction line of a section; no section means nothing flows. */
    private static String direction(List<String> section) {
        if (section == null) return "inactive";
        for (String line : section) {
            if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                return line.substring(2);
            }
        }
        return "sendrecv";
    }

    private static boolean sends(String direction) {
        return direction.equals("sendrecv") || direction.equals("sendonly");
    }

    private static boolean receives(String direction) {
        return direction.equals("sendrecv") || direction.equals("recvonly");
    }

    private static String dirName(RtpTransceiverDirection direction) {
        switch (direction) {
            case SEND_RECV:
                return "sendrecv";
            case SEND_ONLY:
                return "sendonly";
            case RECV_ONLY:
                return "recvonly";
            default:
                return "inactive";
        }
    }

    private static RtpTransceiverDirection reverse(String offered) {
        switch (offered) {
            case "sendrecv":
                return RtpTransceiverDirection.SEND_RECV;
            case "sendonly":
                return RtpTransceiverDirection.RECV_ONLY;
            case "recvonly":
                return RtpTransceiverDirection.SEND_ONLY;
            default:
                return RtpTransceiverDirection.INACTIVE;
        }
    }

    private static String random(int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        return b.toString();
    }

    private static String randomFingerprint() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 32; i++) b.append(i > 0 ? ":" : "").append(String.format("%02X", RANDOM.nextInt(256)));
        return b.toString();
    }
}
