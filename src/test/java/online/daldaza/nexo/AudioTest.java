package online.daldaza.nexo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The microphone converter and the voice playback watch. */
public class AudioTest {
    static byte[] pcm(int... samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample : samples) buffer.putShort((short) sample);
        return buffer.array();
    }
    static short sample(byte[] pcm, int index) { return ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).getShort(index * 2); }

    @Test public void converterDownmixesResamplesAndChunks() {
        Pcm16Converter converter = new Pcm16Converter();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stereo at 16 kHz: each frame becomes the mean of its channels.
        int[] stereo = new int[Pcm16Converter.CHUNK];
        for (int i = 0; i < stereo.length; i += 2) { stereo[i] = 1000; stereo[i + 1] = -3000; }
        converter.accept(pcm(stereo), 2, 16000, out::writeBytes);
        assertEquals(0, out.size());
        converter.accept(pcm(stereo), 2, 16000, out::writeBytes);
        assertEquals(Pcm16Converter.CHUNK, out.size());
        assertEquals(-1000, sample(out.toByteArray(), 0));
        // 48 kHz keeps every third sample of a ramp; the result does not depend on how the input was split.
        int[] ramp = new int[3 * Pcm16Converter.CHUNK];
        for (int i = 0; i < ramp.length; i++) ramp[i] = i % 30000;
        ByteArrayOutputStream whole = new ByteArrayOutputStream(), split = new ByteArrayOutputStream();
        Pcm16Converter one = new Pcm16Converter(), pieces = new Pcm16Converter();
        one.accept(pcm(ramp), 1, 48000, whole::writeBytes);
        byte[] input = pcm(ramp);
        for (int at = 0; at < input.length; at += 333) pieces.accept(java.util.Arrays.copyOfRange(input, at, Math.min(input.length, at + 333)), 1, 48000, split::writeBytes);
        assertEquals(2 * Pcm16Converter.CHUNK, whole.size());
        assertArrayEquals(whole.toByteArray(), split.toByteArray());
        assertEquals(300, sample(whole.toByteArray(), 100));
        // Reset drops the partial chunk.
        Pcm16Converter reset = new Pcm16Converter(); ByteArrayOutputStream after = new ByteArrayOutputStream();
        reset.accept(pcm(new int[Pcm16Converter.CHUNK / 2 - 10]), 1, 16000, after::writeBytes);
        reset.reset();
        reset.accept(pcm(new int[Pcm16Converter.CHUNK / 2]), 1, 16000, after::writeBytes);
        assertEquals(0, after.size());
    }

    /** An output whose head moves by step frames each 20 ms after play, up to stall frames. */
    static final class Output implements VoicePlayback.Output {
        final long step, stall; long head; boolean playing, closed;
        Output(long step, long stall) { this.step = step; this.stall = stall; }
        public void load(byte[] samples) {}
        public void play() { playing = true; }
        public long frames() { return head; }
        public void close() { closed = true; }
        void tick() { if (playing) head = Math.min(stall, head + step); }
    }
    static final class Time implements VoicePlayback.Time {
        final Output output; long now;
        Time(Output output) { this.output = output; }
        public long now() { return now; }
        public void sleep(long milliseconds) { now += milliseconds; output.tick(); }
    }
    static boolean play(Output output, BooleanSupplier stopped, AtomicInteger started) throws Exception {
        return VoicePlayback.play(output, new byte[32000], stopped, new Time(output), started::incrementAndGet);
    }

    @Test public void playbackEndsPlayedStoppedNotStartedOrStalled() throws Exception {
        AtomicInteger started = new AtomicInteger();
        Output played = new Output(320, Long.MAX_VALUE);
        assertTrue(play(played, () -> false, started));
        assertEquals(1, started.get()); assertTrue(played.closed);
        Output stopped = new Output(320, Long.MAX_VALUE);
        assertFalse(play(stopped, () -> stopped.head > 1000, started));
        assertTrue(stopped.closed);
        Output silent = new Output(0, 0);
        assertEquals("voice_not_started", assertThrows(IllegalStateException.class, () -> play(silent, () -> false, started)).getMessage());
        assertTrue(silent.closed);
        Output stalled = new Output(320, 4000);
        assertEquals("voice_stalled", assertThrows(IllegalStateException.class, () -> play(stalled, () -> false, started)).getMessage());
        assertTrue(stalled.closed);
    }
}
