/*
 * Runs a call's live interpreter: it agrees mode and languages with the server, captures and
 * uploads microphone audio, and turns the translated cues that come back into played voice or
 * subtitles. Server snapshots passed to state() decide whether capture runs and which per-peer
 * players survive. cue() sends each cue to a Player queue or to a subtitle, and a Clock per peer
 * tracks it. captureGeneration is bumped on every capture reset, so converter output and upload
 * callbacks from an earlier capture see a stale generation and stop. Upload bookkeeping runs in
 * posts to the service's main handler, and each Player plays on its own single-thread executor.
 */
package online.daldaza.nexo;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeInterpreter {
    final NativeCallEngine call;

    /**
     * Latest accepted server snapshot; it is volatile because other threads read it while state()
     * replaces it whole.
     */
    volatile JSONObject state = Api.json("available", false, "peers", new JSONArray());
    JSONObject settings = Api.json("mode", "off", "source", "es", "target", "en", "voice", "female");
    String error = "";
    String caption = "", captionSpeaker = "", captionLanguage = "";
    /**
     * True while the local mode is voice; the input gate in recorded() reads it to decide how the
     * original microphone audio is handled.
     */
    volatile boolean originalSuppressed = false;
    private volatile boolean capturing = false;
    private volatile boolean microphone = true;
    private volatile boolean closed = false;
    long stateReceivedAt;
    private String session = "", captureError = "";
    /**
     * Snapshotted by async work and compared later; any mismatch means a reset happened in between
     * and the work is dropped.
     */
    private volatile int captureGeneration;
    private final Pcm16Converter converter = new Pcm16Converter(); private int pending, failures;
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Clock> clocks = new ConcurrentHashMap<>();
    /**
     * capturedBytes counts what was sent and acknowledgedBytes counts what the server confirmed as
     * received; diagnostics() reports both as seconds.
     */
    private String captionPeer = ""; private long captionUntil, capturedBytes, acknowledgedBytes;
    private int generatedVoices, receivedVoices, completedVoices, playingVoices;
    private long lastInputAt, captureStartedAt, voiceReceivedAt, voicePlayedAt;
    private volatile int inputPeak;
    private volatile boolean inputFault;
    private Player voiceTest; private boolean playbackIssue;
    /**
     * Started by state() when capture begins; it rechecks every 2000 ms and fails capture once
     * more than 6000 ms pass since the later of the last input chunk and the capture start.
     */
    private final Runnable inputWatchdog = new Runnable() { public void run() {
        if (closed || !capturing || !microphone) return;
        if (SystemClock.elapsedRealtime() - Math.max(lastInputAt, captureStartedAt) > 6000)
            failure("Android no está entregando audio al intérprete. Pulsa Reintentar.");
        else call.service.main.postDelayed(this, 2000);
    }};

    NativeInterpreter(NativeCallEngine call) { this.call = call; }
    /**
     * Anything other than ja or en, including an empty code, shows as Español.
     */
    static String language(String code) { return code.equals("ja") ? "日本語" : code.equals("en") ? "English" : "Español"; }
    JSONObject own() { return peer(call.service.socket == null ? "" : call.service.socket.id()); }
    JSONObject peer(String peer) {
        JSONArray peers = state.optJSONArray("peers");
        if (peers != null) for (int i = 0; i < peers.length(); i++) { JSONObject item = peers.optJSONObject(i); if (item != null && item.optString("peer_id").equals(peer)) return item; }
        return null;
    }
    boolean voice(String peer) { JSONObject item = peer(peer); return item != null && item.optString("mode").equals("voice"); }
    boolean enabled() { return InterpreterModeRules.localEnabled(settings); }
    /**
     * The chosen subtitle peer is hidden when it is this device, unless the local mode is
     * subtitles.
     */
    JSONObject subtitlePeer() {
        JSONObject peer = InterpreterModeRules.subtitlePeer(state, captionPeer);
        return peer != null && peer.optString("peer_id").equals(state.optString("self_id")) && !settings.optString("mode").equals("subtitles") ? null : peer;
    }
    /**
     * A capture error wins; otherwise a general error is reported only when it is not a local
     * playback problem.
     */
    String outgoingError() { if (!captureError.isEmpty()) return captureError; return playbackIssue ? "" : error; }
    boolean translatedVoice(String peer) { return voice(peer); }

    /**
     * Ignored while closed or while a previous request is still unanswered.
     */
    void configure(JSONObject next) {
        if (closed || call.closed || changing) return;
        String mode = next.optString("mode", "off"), source = next.optString("source", "es"), target = next.optString("target", "en"), voice = next.optString("voice", "female");
        // Values outside the allowed sets are dropped silently, with no error shown.
        if (!List.of("off", "voice", "subtitles").contains(mode) || !List.of("es", "en", "ja").contains(source) || !List.of("es", "en", "ja").contains(target) || !List.of("female", "male").contains(voice)) return;
        // Off mode may keep equal languages; the other modes need two different ones.
        if (!mode.equals("off") && source.equals(target)) { error = "Elige dos idiomas diferentes."; call.service.changed(); return; }
        // Bumping the generation discards in-flight chunks, and inputFault is cleared so the next
        // snapshot may restart capture.
        changing = true; captureGeneration++; pending = 0; failures = 0; capturing = false; converter.reset();
        error = ""; captureError = ""; inputFault = false; playbackIssue = false; call.service.main.removeCallbacks(inputWatchdog);
        JSONObject requested = Api.json("mode", mode, "source", source, "target", target, "voice", voice), previous = settings;
        // Voice mode is applied before the server answers and taken back if it fails; other modes
        // take effect only on success.
        if (mode.equals("voice")) { settings = requested; originalSuppressed = true; applyMicrophone(); }
        call.service.changed();
        // On success the saved snapshot is applied, then the current one again, so capturing is
        // recomputed with the new settings even if the saved snapshot was rejected as stale or
        // came from another room.
        call.service.emit("call_interpreter", requested, saved -> { if (closed) return; changing = false; settings = requested; originalSuppressed = mode.equals("voice"); applyMicrophone(); state(saved); state(state); }, reason -> { if (closed) return; changing = false; settings = previous; originalSuppressed = previous.optString("mode").equals("voice"); error = reason; capturing = false; call.service.changed(); });
    }
    private boolean changing;
    /**
     * Muting bumps the generation, so chunks already posted from the converter are discarded
     * rather than uploaded.
     */
    void microphone(boolean enabled) { microphone = enabled; if (!enabled) { capturing = false; captureGeneration++; pending = 0; converter.reset(); } applyMicrophone(); }
    void applyMicrophone() { if (call.localAudio != null) call.localAudio.setEnabled(call.audio); }

    void state(JSONObject next) {
        // Null snapshots and snapshots for another room are ignored.
        if (closed || next == null || !call.room.equals(next.optString("room_id"))) return;
        String nextSelf = next.optString("self_id");
        JSONObject current = this.state;
        // The freshness check applies only when self_id is unchanged; a snapshot with a new
        // self_id is always accepted. Equal revisions pass, which lets a snapshot be applied
        // again.
        if (nextSelf.equals(current.optString("self_id"))) {
            // Compare revisions when both snapshots carry one, otherwise the server time.
            boolean freshPresence = next.has("revision") && current.has("revision")
                ? next.optLong("revision") >= current.optLong("revision")
                : next.optLong("server_time") >= current.optLong("server_time");
            if (!freshPresence) return;
        }
        // A player stops when its peer is gone, changed session, left voice mode, is paused or
        // reports an error.
        for (String peer : new ArrayList<>(players.keySet())) {
            JSONObject item = find(next, peer); Player player = players.get(peer);
            if (item == null || !player.session.equals(item.optString("session")) || !item.optString("mode").equals("voice") || item.optBoolean("paused") || !item.optString("error").isEmpty()) stopPlayer(peer);
        }
        JSONArray old = state.optJSONArray("peers");
        // For peers of the old snapshot that left or changed session, the clock is cleared and any
        // caption they were showing is dropped.
        if (old != null) for (int i = 0; i < old.length(); i++) { JSONObject item = old.optJSONObject(i); if (item == null) continue; JSONObject latest = find(next, item.optString("peer_id")); if (latest == null || !item.optString("session").equals(latest.optString("session"))) { Clock clock = clocks.get(item.optString("peer_id")); if (clock != null) clock.clear(); if (captionPeer.equals(item.optString("peer_id"))) { caption = ""; captionLanguage = captionSpeaker = ""; } } }
        state = next; stateReceivedAt = System.currentTimeMillis(); JSONObject own = own(); String nextSession = own == null ? "" : own.optString("session"); boolean sameSession = nextSession.equals(session); boolean wasCapturing = capturing;
        // A new own session restarts upload counting under a new generation.
        if (!sameSession) { session = nextSession; captureGeneration++; pending = 0; failures = 0; converter.reset(); }
        // Capture needs this device ready, unpaused and error-free, the microphone on, a mode
        // other than off, and no input fault; a fault stays until configure() clears it.
        capturing = !inputFault && own != null && own.optBoolean("ready") && !own.optBoolean("paused") && own.optString("error").isEmpty() && microphone && !settings.optString("mode").equals("off");
        // The watchdog restarts only on a transition into capture or a session change, so repeated
        // snapshots do not keep pushing its deadline back.
        if (capturing && (!wasCapturing || !sameSession)) { captureStartedAt = SystemClock.elapsedRealtime(); call.service.main.removeCallbacks(inputWatchdog); call.service.main.postDelayed(inputWatchdog, 2000); }
        if (!capturing) call.service.main.removeCallbacks(inputWatchdog);
        // The server's error for this device wins; readiness clears the error unless a playback
        // issue is the one being shown.
        if (own != null && !own.optString("error").isEmpty()) error = own.optString("error"); else if (own != null && own.optBoolean("ready") && !playbackIssue) error = "";
        // The original remote audio of each peer in voice mode is muted, since its translated
        // voice is played instead.
        for (NativeCallEngine.Peer peer : call.peers.values()) if (peer.remoteAudio != null) peer.remoteAudio.setEnabled(!voice(peer.id));
        call.service.changed();
    }
    private JSONObject find(JSONObject source, String peer) { JSONArray peers = source.optJSONArray("peers"); if (peers == null) return null; for (int i = 0; i < peers.length(); i++) { JSONObject item = peers.optJSONObject(i); if (item != null && peer.equals(item.optString("peer_id"))) return item; } return null; }

    /**
     * Audio input callback: it validates, measures and forwards each chunk, and returns the given
     * position unchanged.
     */
    long recorded(ByteBuffer buffer, int encoding, int channels, int sampleRate, int length, long position) {
        // Captured before processing so converter output queued under this capture can be matched
        // later.
        final int expectedGeneration = captureGeneration;
        // The gate gets whether capture is active and a check for closed, muted or voice mode; any
        // RuntimeException, including the input_format rejection, lands in the catch.
        try { AudioInputGate.process(buffer, length, !closed && capturing && microphone, () -> closed || !microphone || originalSuppressed, bytes -> {
            if (encoding != AudioFormat.ENCODING_PCM_16BIT || channels < 1 || channels > 2 || sampleRate < 8000 || sampleRate > 96000) throw new IllegalStateException("input_format");
            lastInputAt = SystemClock.elapsedRealtime(); int peak = 0;
            // Reads little-endian 16-bit samples and keeps the largest magnitude; bytes 0x00,0x80
            // give -32768, so the peak becomes 32768.
            for (int i = 0; i + 1 < bytes.length; i += 2) peak = Math.max(peak, Math.abs((short) ((bytes[i] & 255) | (bytes[i + 1] << 8)))); inputPeak = peak;
            convert(bytes, channels, sampleRate, expectedGeneration);
        }); } catch (RuntimeException ignored) {
            // Only the first fault posts a failure, and only if no reset happened since this chunk
            // began.
            if (!inputFault) { inputFault = true; call.service.main.post(() -> { if (!closed && expectedGeneration == captureGeneration) failure("No se pudo leer el micrófono para traducir. Pulsa Reintentar."); }); }
        }
        return position;
    }

    private void convert(byte[] bytes, int channels, int sampleRate, int generation) {
        converter.accept(bytes, channels, sampleRate, pcm -> call.service.main.post(() -> {
            if (closed || call.closed || !capturing || !microphone || generation != captureGeneration) return;
            // At most 10 uploads may be unanswered; an eleventh chunk while 10 are pending ends
            // capture instead of sending.
            if (pending >= 10) { failure("El audio perdió continuidad. Reintenta el intérprete."); return; }
            capturedBytes += pcm.length; pending++;
            // Any answer frees a pending slot and a success resets the failure count, so only
            // three consecutive rejections fail capture. Callbacks from an older generation are
            // ignored because the reset already set pending to zero.
            call.service.emit("interpreter_audio", Api.json("pcm", Base64.encodeToString(pcm, Base64.NO_WRAP), "session", session), saved -> { if (generation != captureGeneration) return; pending--; failures = 0; if (saved.optBoolean("received")) acknowledgedBytes += pcm.length; }, reason -> { if (generation != captureGeneration) return; pending--; failures++; if (failures >= 3) failure("El intérprete perdió conexión. Pulsa Reintentar."); });
        }));
    }
    /**
     * Stops capture, invalidates in-flight work and reports the failure to the server, applying
     * whatever snapshot it returns; inputFault keeps capture off until configure() runs.
     */
    private void failure(String message) { if (closed) return; capturing = false; inputFault = true; captureGeneration++; pending = 0; converter.reset(); captureError = error = message; call.service.main.removeCallbacks(inputWatchdog); call.service.emit("interpreter_failure", new JSONObject(), this::state, ignored -> {}); call.service.changed(); }

    /**
     * Handles one interpreter cue from the server; cues for another room, an unknown, paused or
     * erroring peer, or a stale session are ignored.
     */
    void cue(JSONObject body) {
        if (closed || !call.room.equals(body.optString("room_id"))) return;
        String peer = body.optString("peer_id"); JSONObject item = peer(peer);
        if (item == null || !item.optString("session").equals(body.optString("session")) || item.optBoolean("paused") || !item.optString("error").isEmpty()) return;
        // Shift the server's source timestamps onto the local clock.
        long lag = System.currentTimeMillis() - body.optLong("server_time");
        long sourceStart = body.optLong("source_start") + lag; long sourceEnd = body.optLong("source_end") + lag;
        // Cues of kind start only register the source start time, which holds the peer's clock
        // back until the voice arrives.
        Clock clock = clocks.computeIfAbsent(peer, ignored -> new Clock()); String id = body.optString("id"); String kind = body.optString("kind");
        // Voice cues spoken by this device count as voices generated for the other phone.
        if (kind.equals("voice") && peer.equals(state.optString("self_id"))) generatedVoices++;
        if (kind.equals("start")) { clock.start(id, sourceStart); return; }
        if (body.optString("text").isEmpty()) { clock.complete(id); return; }
        // Cues with no text, or that should not be played, release their clock entry; non-played
        // ones may show as subtitles.
        if (!InterpreterModeRules.playVoice(state, body)) { show(body); clock.complete(id); return; }
        // Voice plays only if its source ended at most 12000 ms ago and it carries 16 kHz PCM;
        // otherwise it counts as late.
        if (System.currentTimeMillis() - sourceEnd <= 12000 && body.has("pcm") && body.optInt("sample_rate") == 16000) {
            Player player = players.get(peer);
            // A fresh player replaces one tied to an older session of the same peer.
            if (player == null || !player.session.equals(body.optString("session"))) { stopPlayer(peer); player = new Player(peer, body.optString("session"), clock); players.put(peer, player); }
            player.enqueue(body, sourceStart, sourceEnd);
        } else { late(); clock.complete(id); }
    }
    /**
     * A caption stays up for 12000 ms; captions spoken by this device show Tú as speaker.
     */
    private void show(JSONObject body) { if (closed || !InterpreterModeRules.showSubtitle(state, body)) return; captionPeer = body.optString("peer_id"); caption = body.optString("text"); captionSpeaker = body.optString("peer_id").equals(state.optString("self_id")) ? "Tú" : body.optString("speaker"); captionLanguage = body.optString("language"); captionUntil = SystemClock.elapsedRealtime() + 12000; call.service.changed(); }
    String currentCaption() { JSONObject peer = peer(captionPeer); return peer != null && peer.optString("mode").equals("subtitles") && SystemClock.elapsedRealtime() < captionUntil ? caption : ""; }
    /**
     * Checks in order: active playback, a voice received within 5000 ms and not yet played, then a
     * voice played within 5000 ms.
     */
    String voiceStatus() { long now = SystemClock.elapsedRealtime(); if (playingVoices > 0) return "Reproduciendo voz"; if (voiceReceivedAt > voicePlayedAt && now - voiceReceivedAt < 5000) return "Preparando voz…"; if (voicePlayedAt > 0 && now - voicePlayedAt < 5000) return "Voz reproducida"; return ""; }
    String diagnostics() {
        JSONObject own = own(); String output = !captureError.isEmpty() ? captureError : !error.isEmpty() ? error : !microphone ? "Micrófono silenciado" : capturing ? "Enviando audio" : own != null && own.optBoolean("ready") ? "Preparado" : "Esperando activación";
        // No input for over 2000 ms counts as no recent samples; a peak above 180 counts as
        // signal.
        String input = SystemClock.elapsedRealtime() - lastInputAt > 2000 ? "sin muestras recientes" : inputPeak > 180 ? "señal detectada" : "silencio o nivel muy bajo";
        // Byte counts are divided by 32000, the byte rate of 16 kHz mono 16-bit audio, so 64000
        // bytes shows as 2.0 s.
        return String.format(Locale.US, "NEXO %s · Android %d\nModo: %s · %s → %s\nMicrófono: %.1f s · %s\nServidor: %.1f s confirmados\nVoces generadas para el otro teléfono: %d\nVoces recibidas: %d · completadas por Android: %d\nSalida: %s · volumen %s\nEstado: %s\n\nContadores de esta llamada; no contienen audio ni conversaciones.", BuildConfig.VERSION_NAME, Build.VERSION.SDK_INT, settings.optString("mode"), settings.optString("source"), settings.optString("target"), capturedBytes / 32000.0, input, acknowledgedBytes / 32000.0, generatedVoices, receivedVoices, completedVoices, call.voiceRouteLabel(), call.voiceVolume(), output);
    }
    /**
     * voice_not_started and voice_stalled get a message saying Android never started the voice;
     * every other code gets the generic one.
     */
    private void playbackFailure(String code) {
        playbackError(code.equals("voice_not_started") || code.equals("voice_stalled") ? "Android no inició la voz. Abre Traducir mi voz → Probar voz." : "No se pudo reproducir la voz. Abre Traducir mi voz → Probar voz.");
    }
    private void playbackError(String message) {
        // A toast appears only for a new issue or a changed message, so repeats of the same
        // problem do not toast again.
        boolean first = !playbackIssue || !error.equals(message);
        playbackIssue = true; error = message; if (first) Toast.makeText(call.service, message, Toast.LENGTH_LONG).show(); call.service.changed();
    }
    /**
     * Maps a peer's playback back to source time so video can be synchronized with translated
     * voice.
     */
    static final class Clock {
        private final Map<String, Long> pending = new LinkedHashMap<>(); private AudioTrack track; private int frames; private long start, end, last = Long.MIN_VALUE;
        /**
         * Keeps at most 6 pending starts and evicts the one inserted first; a repeated id keeps
         * its original time.
         */
        synchronized void start(String id, long value) { pending.putIfAbsent(id, value); if (pending.size() > 6) pending.remove(pending.keySet().iterator().next()); }
        synchronized void complete(String id) { pending.remove(id); }
        synchronized void playing(String id, long startValue, long endValue, int frameCount, AudioTrack value) { pending.remove(id); start = startValue; end = endValue; frames = frameCount; track = value; }
        synchronized void finished() { track = null; }
        /**
         * While a track plays, time interpolates from start to end by head position; start 1000,
         * end 3000, frames 32000 and position 8000 give 1500. Otherwise the fallback minus 1800 is
         * used, lowered to the earliest pending start. last keeps the result from ever moving
         * backwards.
         */
        synchronized long time(long fallback) { AudioTrack value = track; if (value != null) try { long position = Integer.toUnsignedLong(value.getPlaybackHeadPosition()); return last = Math.max(last, start + (long) ((end - start) * Math.min(1, position / (double) Math.max(1, frames)))); } catch (Exception ignored) {} long candidate = fallback - 1800; for (long queuedStart : pending.values()) candidate = Math.min(candidate, queuedStart); return last = Math.max(last, candidate); }
        synchronized void clear() { pending.clear(); track = null; last = Long.MIN_VALUE; }
    }
    /**
     * Clearing the clock lets video fall back to its own timing after the player stops.
     */
    private void stopPlayer(String peer) { Player player = players.remove(peer); if (player != null) player.close(); Clock clock = clocks.get(peer); if (clock != null) clock.clear(); }
    /**
     * Unlike stopPlayer(), this also forgets the peer's clock, so videoTime() uses the plain
     * offset.
     */
    void peerLeft(String peer) { stopPlayer(peer); clocks.remove(peer); }
    void close() {
        closed = true; capturing = false; captureGeneration++; converter.reset();
        call.service.main.removeCallbacks(inputWatchdog); for (String peer : new ArrayList<>(players.keySet())) stopPlayer(peer);
        if (voiceTest != null) voiceTest.close(); clocks.clear(); caption = "";
    }
    /**
     * Plays a bundled test clip through a throwaway player and reports progress through result.
     */
    void testVoice(Consumer<String> result) {
        if (closed || call.closed) return;
        if (voiceTest != null) voiceTest.close();
        Player test = voiceTest = new Player("test", "test", new Clock()); result.accept("Preparando prueba de voz…");
        // The clip is read on the test player's executor; the completion message is shown only if
        // this test is still the current one.
        test.executor.execute(() -> { try (InputStream input = call.service.getResources().openRawResource(R.raw.interpreter_voice_test); ByteArrayOutputStream raw = new ByteArrayOutputStream()) { byte[] chunk = new byte[8192]; int count; while ((count = input.read(chunk)) != -1) raw.write(chunk, 0, count); if (test.play(raw.toByteArray(), "test", 0, 0, () -> result.accept("Reproduciendo prueba por " + call.voiceRouteLabel() + "…"))) call.service.main.post(() -> { if (!closed && voiceTest == test) result.accept("Android terminó la prueba. ¿Escuchaste la frase? Si no, cambia Altavoz y sube el volumen de llamada."); }); } catch (Exception error) { if (!closed && !test.stopped) call.service.main.post(() -> { playbackFailure(error.getMessage() == null ? "voice_failed" : error.getMessage()); result.accept(this.error + " Código: " + safeCode(error)); }); } });
    }
    /**
     * Any player that cannot take the new output device reports voice_route.
     */
    void routeChanged() { try { for (Player player : players.values()) player.route(); if (voiceTest != null) voiceTest.route(); } catch (Exception ignored) { playbackFailure("voice_route"); } }
    /**
     * Exposes the exception message only when it is a voice_ code; otherwise it shows the
     * exception class name.
     */
    private static String safeCode(Exception error) { String message = error.getMessage(); return message != null && message.matches("voice_[a-z_]+") ? message : error.getClass().getSimpleName(); }
    private void late() { playbackError("La traducción se atrasó. Esperando la siguiente frase."); }
    /**
     * With no clock for the peer, remote time is shifted back by a fixed 1800 ms.
     */
    long videoTime(String peer, long remoteClock) { Clock clock = clocks.get(peer); return clock == null ? remoteClock - 1800 : clock.time(remoteClock); }

    /**
     * Serialized voice playback for one peer session; seen drops repeated cue ids and is capped at
     * 80 entries.
     */
    final class Player {
        final String id, session; final Clock clock; final ExecutorService executor = Executors.newSingleThreadExecutor(); final AtomicInteger queued = new AtomicInteger(); volatile boolean stopped; volatile AudioTrack active; final Set<String> seen = new LinkedHashSet<>();
        Player(String id, String session, Clock clock) { this.id = id; this.session = session; this.clock = clock; }
        void enqueue(JSONObject body, long sourceStart, long sourceEnd) {
            // With 3 cues already waiting, a new one is dropped as late rather than adding delay.
            String cueId = body.optString("id"); if (stopped || seen.contains(cueId)) return; if (queued.get() >= 3) { late(); clock.complete(cueId); return; }
            seen.add(cueId); if (seen.size() > 80) { String oldest = seen.iterator().next(); seen.remove(oldest); }
            byte[] pcm; try { pcm = Base64.decode(body.optString("pcm"), Base64.NO_WRAP); } catch (Exception ignored) { playbackFailure("voice_format"); clock.complete(cueId); return; }
            // PCM must be an even length from 2 to 256000 bytes, which is 8 s of 16 kHz mono
            // 16-bit audio.
            if (pcm.length < 2 || pcm.length > 16000 * 4 * 4 || pcm.length % 2 != 0) { playbackFailure("voice_format"); clock.complete(cueId); return; }
            receivedVoices++; voiceReceivedAt = SystemClock.elapsedRealtime(); call.service.changed(); queued.incrementAndGet(); clock.start(cueId, sourceStart);
            // Staleness is checked again when the task runs, because waiting in the queue can push
            // a cue past 12000 ms. The finally block always releases the clock entry and the queue
            // slot.
            executor.execute(() -> { try { if (stopped || closed) return; if (System.currentTimeMillis() - sourceEnd > 12000) { call.service.main.post(() -> { if (!stopped && !closed) late(); }); return; } if (play(pcm, cueId, sourceStart, sourceEnd, () -> show(body))) call.service.main.post(() -> { if (closed || stopped) return; completedVoices++; call.service.changed(); }); } catch (Exception error) { if (!stopped && !closed) call.service.main.post(() -> { if (!stopped && !closed) playbackFailure(safeCode(error)); }); } finally { clock.finished(); clock.complete(cueId); queued.decrementAndGet(); } });
        }
        /**
         * Returns the result of VoicePlayback.play; the caption runnable is run when playback
         * start is posted to the main handler.
         */
        boolean play(byte[] pcm, String id, long sourceStart, long sourceEnd, Runnable caption) throws Exception {
            boolean[] voiceStarted = {false};
            // Builds a static track sized to the clip and converts bytes to little-endian shorts;
            // an incomplete write, an uninitialized track or a failed volume call throws a voice_
            // code that safeCode shows.
            try { return VoicePlayback.play(new VoicePlayback.Output() { private AudioTrack output; @Override public void load(byte[] samples) { output = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setAudioFormat(new AudioFormat.Builder().setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()).setBufferSizeInBytes(samples.length).setTransferMode(AudioTrack.MODE_STATIC).build(); active = output; route(); int frames = samples.length / 2; short[] shorts = new short[frames]; ByteBuffer.wrap(samples).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts); if (output.write(shorts, 0, frames, AudioTrack.WRITE_BLOCKING) != frames) throw new IllegalStateException("voice_write"); if (output.getState() != AudioTrack.STATE_INITIALIZED) throw new IllegalStateException("voice_uninitialized"); if (output.setVolume(1f) != AudioTrack.SUCCESS) throw new IllegalStateException("voice_volume"); }
            // The clock learns the cue's span and frame count before playback, so time() can
            // interpolate from the first frame.
            @Override public void play() { clock.playing(id, sourceStart, sourceEnd, pcm.length / 2, output); output.play(); }
            @Override public long frames() { return Integer.toUnsignedLong(output.getPlaybackHeadPosition()); }
            @Override public void close() { active = null; if (output != null) { try { output.stop(); } catch (Exception ignored) {} output.release(); } }
            }, pcm, () -> stopped || closed || call.closed, new VoicePlayback.Time() { @Override public long now() { return SystemClock.elapsedRealtime(); } @Override public void sleep(long milliseconds) throws InterruptedException { Thread.sleep(milliseconds); } }, () -> call.service.main.post(() -> { if (stopped || closed) return; voiceStarted[0] = true; playingVoices++; voicePlayedAt = SystemClock.elapsedRealtime(); if (playbackIssue) { playbackIssue = false; error = ""; } caption.run(); call.service.changed(); })); } finally { clock.finished(); call.service.main.post(() -> { if (voiceStarted[0]) playingVoices = Math.max(0, playingVoices - 1); if (!closed) call.service.changed(); }); }
        }
        /**
         * Route errors are ignored once the player or interpreter stopped; otherwise they go to
         * the caller.
         */
        void route() { AudioTrack track = active; if (track == null) return; try { AudioDeviceInfo device = call.voiceOutputDevice(); if (device != null && !track.setPreferredDevice(device)) throw new IllegalStateException("voice_route"); } catch (IllegalStateException error) { if (stopped || closed) return; throw error; } }
        /**
         * shutdownNow interrupts the executor, cutting short any sleep inside VoicePlayback, after
         * the active track is paused and flushed.
         */
        void close() { stopped = true; AudioTrack output = active; if (output != null) try { output.pause(); output.flush(); } catch (Exception ignored) {} executor.shutdownNow(); clock.clear(); }
    }
}
