package online.daldaza.nexo;

import java.util.function.Consumer;

/**
 * Turns 16-bit little-endian PCM of one or two channels at any rate into 16-bit little-endian mono
 * PCM at 16 kHz, handed on in whole chunks of CHUNK bytes. Used from the audio thread and main.
 */
final class Pcm16Converter {
    /** 250 ms at 16 kHz mono, so ten unacknowledged chunks are 2.5 s of audio. */
    static final int CHUNK = 8000;
    private final byte[] chunk = new byte[CHUNK];
    private int filled;
    // A frame split between two calls waits here.
    private final byte[] partial = new byte[4];
    private int partialLength;
    // Linear resampling state: the position in the input (-1 is the previous call's last sample).
    private double position;
    private int last;

    synchronized void accept(byte[] bytes, int channels, int sampleRate, Consumer<byte[]> output) {
        int frame = 2 * channels, total = partialLength + bytes.length, count = total / frame;
        int[] mono = new int[count];
        for (int i = 0; i < count; i++) {
            int sum = 0;
            for (int channel = 0; channel < channels; channel++) {
                int at = i * frame + channel * 2;
                sum += (short) ((at(bytes, at) & 255) | (at(bytes, at + 1) << 8));
            }
            mono[i] = sum / channels;
        }
        int rest = total - count * frame;
        for (int i = 0; i < rest; i++) partial[i] = at(bytes, count * frame + i);
        partialLength = rest;
        double step = sampleRate / 16000.0;
        // Each output sample lies between two input samples; the last one waits for the next call.
        for (; position < count - 1; position += step) {
            int index = (int) Math.floor(position);
            int a = index < 0 ? last : mono[index], b = mono[index + 1];
            int sample = (int) Math.round(a + (b - a) * (position - index));
            chunk[filled++] = (byte) sample; chunk[filled++] = (byte) (sample >> 8);
            if (filled == CHUNK) { output.accept(chunk.clone()); filled = 0; }
        }
        if (count > 0) { position -= count; last = mono[count - 1]; }
    }

    /** Reads the byte at a position counted across the waiting partial frame and the new bytes. */
    private byte at(byte[] bytes, int index) { return index < partialLength ? partial[index] : bytes[index - partialLength]; }

    synchronized void reset() { filled = 0; partialLength = 0; position = 0; last = 0; }
}
