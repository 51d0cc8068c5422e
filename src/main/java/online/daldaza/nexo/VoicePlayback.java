package online.daldaza.nexo;

import java.util.function.BooleanSupplier;

/**
 * Plays one 16 kHz mono clip and watches the output's head until every frame has played.
 */
final class VoicePlayback {
    interface Output { void load(byte[] samples); void play(); long frames(); void close(); }
    interface Time { long now(); void sleep(long milliseconds) throws InterruptedException; }

    /** The head must move within this many milliseconds of play, and keep moving. */
    static final long START_LIMIT = 1500, STALL_LIMIT = 1000;

    /**
     * True when the whole clip played, false once stopped answers true. started runs once, when
     * the head is first seen to move. The output is closed whatever happens.
     */
    static boolean play(Output output, byte[] pcm, BooleanSupplier stopped, Time time, Runnable started) throws Exception {
        long total = pcm.length / 2;
        try {
            output.load(pcm);
            if (stopped.getAsBoolean()) return false;
            output.play();
            long played = 0, moved = time.now();
            while (!stopped.getAsBoolean()) {
                long frames = output.frames();
                if (frames > played) { if (played == 0) started.run(); played = frames; moved = time.now(); }
                if (played >= total) return true;
                if (time.now() - moved > (played == 0 ? START_LIMIT : STALL_LIMIT))
                    throw new IllegalStateException(played == 0 ? "voice_not_started" : "voice_stalled");
                time.sleep(20);
            }
            return false;
        } finally {
            output.close();
        }
    }

    private VoicePlayback() {}
}
