// Stand-in for the WebRTC SDK's JavaAudioDeviceModule (the SDK's native engine can't run on the JVM): every 10 ms it
// hands the recording callback 16-bit mono 48 kHz PCM from the raw file named by the system property
// "webrtc.microphone" (looping; silence without it) and the playback callback 10 ms of silence.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;

/**
 * Construction reads the whole file into memory and starts a daemon thread. Each tick overwrites
 * one reused direct buffer, and ticks follow a fixed 10 ms grid, so a late tick is followed by
 * shorter waits until the loop catches up. release only clears the flag the loop checks.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface AudioBufferCallback {
        long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate, int bytesRead, long captureTimestampNs);
    }
    public interface PlaybackSamplesReadyCallback {
        void onWebRtcAudioTrackSamplesReady(AudioSamples samples);
    }
    public static class AudioSamples {
        private final int audioFormat, channelCount, sampleRate;
        private final byte[] data;
        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat; this.channelCount = channelCount; this.sampleRate = sampleRate; this.data = data; }
        public int getAudioFormat() { return audioFormat; }
        public int getChannelCount() { return channelCount; }
        public int getSampleRate() { return sampleRate; }
        public byte[] getData() { return data; }
    }

    public static class Builder {
        private AudioBufferCallback record;
        private PlaybackSamplesReadyCallback playback;
        private Builder() {}
        // Settings of the phone's audio hardware, which the stand-in has not.
        public Builder setAudioSource(int audioSource) { return this; }
        public Builder setUseStereoInput(boolean useStereoInput) { return this; }
        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) { return this; }
        public Builder setAudioBufferCallback(AudioBufferCallback callback) { record = callback; return this; }
        public Builder setPlaybackSamplesReadyCallback(PlaybackSamplesReadyCallback callback) { playback = callback; return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(record, playback); }
    }

    private static final int BYTES = 960; // 10 ms at 48 kHz, 16-bit mono
    private volatile boolean running = true;

    private JavaAudioDeviceModule(AudioBufferCallback record, PlaybackSamplesReadyCallback playback) {
        String file = System.getProperty("webrtc.microphone");
        byte[] microphone;
        try { microphone = file == null ? new byte[0] : Files.readAllBytes(Path.of(file)); } catch (IOException e) { throw new UncheckedIOException(e); }
        Thread thread = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocateDirect(BYTES);
            int at = 0;
            for (long next = System.nanoTime(); running; LockSupport.parkNanos((next += 10_000_000) - System.nanoTime())) {
                for (int i = 0; i < BYTES; i++) buffer.put(i, microphone.length == 0 ? 0 : microphone[(at + i) % microphone.length]);
                if (microphone.length > 0) at = (at + BYTES) % microphone.length;
                if (record != null) record.onBuffer(buffer, AudioFormat.ENCODING_PCM_16BIT, 1, 48000, BYTES, System.nanoTime());
                if (playback != null) playback.onWebRtcAudioTrackSamplesReady(new AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, 48000, new byte[BYTES]));
            }
        }, "audio-device");
        thread.setDaemon(true);
        thread.start();
    }

    public static Builder builder(Context context) { return new Builder(); }
    /**
     * Always false in this stub, whereas the SDK asks the device whether it has a built-in echo
     * canceler.
     */
    public static boolean isBuiltInAcousticEchoCancelerSupported() { return false; }
    public static boolean isBuiltInNoiseSuppressorSupported() { return false; }
    @Override public void release() { running = false; }
}
