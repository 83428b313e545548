// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import android.content.Context;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/** Never loads native code: initialize only records its options. */
public class PeerConnectionFactory {
    public static class InitializationOptions {
        final String fieldTrials;
        final NativeLibraryLoader nativeLibraryLoader;
        final boolean enableInternalTracer;

        private InitializationOptions(Builder builder) {
            fieldTrials = builder.fieldTrials;
            nativeLibraryLoader = builder.nativeLibraryLoader;
            enableInternalTracer = builder.enableInternalTracer;
        }

        /**
         * The application context is ignored in this stub, while the real builder keeps it.
         */
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            private String fieldTrials = "";
            private NativeLibraryLoader nativeLibraryLoader;
            private boolean enableInternalTracer;

            private Builder() {
            }

            public Builder setNativeLibraryLoader(NativeLibraryLoader loader) {
                nativeLibraryLoader = loader;
                return this;
            }

            public Builder setFieldTrials(String trials) {
                fieldTrials = trials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                enableInternalTracer = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this);
            }
        }
    }

    public static class Options {
    }

    public static class Builder {
        private AudioDeviceModule audioDeviceModule;

        private Builder() {
        }

        /**
         * The options, and the encoder and decoder factories below, are ignored in this stub,
         * while the real builder passes them to the native factory it creates.
         */
        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }

    private static volatile InitializationOptions initializationOptions;
    final JavaAudioDeviceModule audioDeviceModule;
    private final List<PeerConnection> peerConnections = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;

    private PeerConnectionFactory(AudioDeviceModule adm) {
        audioDeviceModule = adm instanceof JavaAudioDeviceModule ? (JavaAudioDeviceModule) adm : null;
    }

    public static void initialize(InitializationOptions options) {
        initializationOptions = options;
    }

    /**
     * Both tracer calls do nothing here; the real ones act on the native internal tracer.
     */
    public static void stopInternalTracingCapture() {
    }

    public static void shutdownInternalTracer() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        if (disposed) return null;
        PeerConnection pc = new PeerConnection(this, rtcConfig, observer);
        peerConnections.add(pc);
        return pc;
    }

    void removed(PeerConnection pc) {
        peerConnections.remove(pc);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id, source);
        if (source != null) source.tracks.add(track);
        return track;
    }

    /**
     * The constraints here, and the source in createAudioTrack, are ignored in this stub, unlike
     * the real factory, which builds the native source and track from them.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /** Stops this factory's audio module; other factories are untouched. */
    public void dispose() {
        disposed = true;
        for (PeerConnection pc : peerConnections) pc.close();
        if (audioDeviceModule != null) audioDeviceModule.setActive(null, false);
    }
}
