// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * No device behind it: while a peer connection of the factory holding it is connected, it hands a
 * silent 10 ms buffer (48 kHz mono 16-bit) to both samples callbacks every 10 ms.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    public static class Builder {
        private SamplesReadyCallback samplesReadyCallback;
        private SamplesReadyCallback remoteSamplesReadyCallback;
        private int audioSource;

        private Builder() {
        }

        /**
         * The hardware effect flags and the two error callbacks below are dropped here, so no
         * error is ever reported, unlike the real builder, which applies and calls them.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean enable) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean enable) {
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
            samplesReadyCallback = callback;
            return this;
        }

        public Builder setRemoteSamplesReadyCallback(SamplesReadyCallback callback) {
            remoteSamplesReadyCallback = callback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(samplesReadyCallback, remoteSamplesReadyCallback, audioSource);
        }
    }

    private final SamplesReadyCallback local;
    private final SamplesReadyCallback remote;
    private final List<Runnable> active = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService ticker;

    private final int audioSource;

    private JavaAudioDeviceModule(SamplesReadyCallback local, SamplesReadyCallback remote, int audioSource) {
        this.local = local;
        this.remote = remote;
        this.audioSource = audioSource;
    }

    /** The MediaRecorder.AudioSource a device-backed module would record from. */
    public int getAudioSource() {
        return audioSource;
    }

    /**
     * The context is ignored here; the real builder uses it to reach the audio system.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    /** Releases the Java handle only; the factory holding the module keeps it running. */
    @Override
    public void release() {
    }

    /**
     * Engine-internal (called by org.webrtc): a connected peer connection joins with its per-chunk
     * counter, or leaves; (null, false) stops the module.
     */
    public synchronized void setActive(Runnable onChunk, boolean isActive) {
        if (onChunk == null) active.clear();
        else if (!isActive) active.remove(onChunk);
        else if (!active.contains(onChunk)) active.add(onChunk);
        if (!active.isEmpty() && ticker == null) {
            ticker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "AudioDeviceModule");
                t.setDaemon(true);
                return t;
            });
            ticker.scheduleAtFixedRate(this::tick, 10, 10, TimeUnit.MILLISECONDS);
        } else if (active.isEmpty() && ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
    }

    private void tick() {
        if (active.isEmpty()) return;
        // Each 960-byte buffer is 480 zero samples of 2 bytes, so 10 ms at 48000 Hz, and a fresh
        // array goes to each callback on every tick, where a real module would hand over recorded
        // audio.
        if (local != null) local.onWebRtcAudioRecordSamplesReady(new AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, 48000, new byte[960]));
        if (remote != null) remote.onWebRtcAudioRecordSamplesReady(new AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, 48000, new byte[960]));
        for (Runnable onChunk : active) onChunk.run();
    }
}
