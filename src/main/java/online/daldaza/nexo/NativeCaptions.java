package online.daldaza.nexo;

import android.media.AudioFormat;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Live captions of what the other person says: the call server transcribes the audio this phone
 * plays. Fields are changed on the main handler; the playback thread only reads the volatile flags.
 */
final class NativeCaptions {
    private final NativeCallEngine call;
    volatile JSONObject state = Api.json("available", false, "enabled", false, "ready", false, "error", "");
    /** This room's recent lines, newest last. */
    final List<JSONObject> lines = new ArrayList<>();
    private final Pcm16Converter converter = new Pcm16Converter();
    private volatile boolean sending, closed;

    NativeCaptions(NativeCallEngine engine) { call = engine; }

    void state(JSONObject next) {
        if (closed || next == null) return;
        state = next; sending = next.optBoolean("enabled") && next.optBoolean("ready");
        if (!sending) converter.reset();
        call.service.changed();
    }

    void line(JSONObject data) {
        if (closed || !call.room.equals(data.optString("room_id"))) return;
        lines.add(data); while (lines.size() > 20) lines.remove(0);
        call.service.changed();
    }

    /** An error answer keeps the current state and shows the server's text as its error. */
    void toggle() {
        if (closed) return;
        call.service.emit("caption_toggle", Api.json("room_id", call.room, "enabled", !state.optBoolean("enabled")), this::state, reason -> {
            if (closed) return;
            try { JSONObject failed = new JSONObject(state.toString()); failed.put("error", reason); state = failed; } catch (JSONException ignored) {}
            call.service.changed();
        });
    }

    /** Playback thread: converts the played audio and sends it from main, as the interpreter does. */
    void received(JavaAudioDeviceModule.AudioSamples samples) {
        if (!sending || closed || call.closed || samples.getAudioFormat() != AudioFormat.ENCODING_PCM_16BIT) return;
        converter.accept(samples.getData(), samples.getChannelCount(), samples.getSampleRate(), pcm -> call.service.main.post(() -> {
            if (closed || call.closed || !sending) return;
            call.service.emit("caption_audio", Api.json("pcm", Base64.encodeToString(pcm, Base64.NO_WRAP)), ok -> {}, error -> {});
        }));
    }

    JSONArray snapshotLines() { return new JSONArray(lines); }

    void close() { closed = true; sending = false; converter.reset(); }
}
