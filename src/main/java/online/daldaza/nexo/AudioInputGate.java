/*
 * Copies the first pcmLength bytes of a buffer to a publisher when keepOpen is set. Afterwards it
 * zeroes that region whenever cancellation is requested, and it does this even when publishing
 * throws. It works on duplicates, so the caller's position and limit stay unchanged.
 */
package online.daldaza.nexo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class AudioInputGate {
    /**
     * pcmLength must lie between 0 and capacity, and 0 publishes nothing.
     */
    static void process(ByteBuffer buffer, int pcmLength, boolean keepOpen, BooleanSupplier cancelRequested, Consumer<byte[]> publisher) {
        if (pcmLength < 0 || pcmLength > buffer.capacity()) throw new IllegalArgumentException("pcm_length");
        try {
            if (keepOpen && pcmLength > 0) {
                byte[] pcm=new byte[pcmLength];
                ByteBuffer slice=buffer.duplicate();
                ((Buffer) slice).clear().limit(pcmLength); slice.get(pcm);
                publisher.accept(pcm);
            }
        } catch (Throwable error) {
            if (cancelRequested.getAsBoolean()) {
                // Clears eight bytes at a time and then the rest one by one. For example,
                // pcmLength 20 gives two long writes and four byte writes. The original error is
                // rethrown afterwards.
                ByteBuffer slice=buffer.duplicate(); ((Buffer) slice).clear().limit(pcmLength); while (slice.remaining()>=Long.BYTES) slice.putLong(0L); while (slice.hasRemaining()) slice.put((byte)0);
            }
            throw error;
        }
        if (cancelRequested.getAsBoolean()) {
            ByteBuffer slice=buffer.duplicate(); ((Buffer) slice).clear().limit(pcmLength); while (slice.remaining()>=Long.BYTES) slice.putLong(0L); while (slice.hasRemaining()) slice.put((byte)0);
        }
    }
}
