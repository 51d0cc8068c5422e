/*
 * Robolectric tests of the call screen after a call is answered. answer() has Beto call Ana's
 * room, opens the app and taps Contestar, and each test starts from the engine it returns. Views
 * are found by label on the call window or on a dialog's window. Results are read from the server
 * log through App.logged and count, from Beto's own log and from engine fields. Holding
 * Host.server's lock, as unanswered and one test do, keeps requests pending so timeouts and
 * retries can be checked.
 */
package online.daldaza.nexo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import stub.Host;
import stub.Member;

/** Captions, the interpreter, its voice test and audio diagnostics in an answered call, and the interpreter's rules. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    Member beto;
    CallActivity screen;
    /**
     * Clearing webrtc.microphone keeps one test's tone file from feeding the next test's
     * microphone.
     */
    @After public void close() { System.clearProperty("webrtc.microphone"); if (beto != null) beto.close(); Host.reset(); }

    static View find(View root, String label) { return App.find(root, view -> App.labelled(view, label)); }
    /**
     * Needs screen, which answer() sets, so it only works once a call screen has been captured.
     */
    View find(String label) { return find(screen.getWindow().getDecorView(), label); }
    boolean shown(String label) { View view = find(label); return view != null && view.isShown(); }
    /**
     * Counts server log lines with the given prefix, so a later count can show whether more were
     * sent.
     */
    static int count(String start) { return (int) Host.server.log.stream().filter(line -> line.startsWith(start)).count(); }
    /** Waits for the line, then checks that no more lines start so for a second. */
    static void stopsAfter(String line, String start) throws Exception {
        // The count is taken only after line has appeared, so any request sent after it raises the
        // count within the second.
        App.await(() -> App.logged(line), 5000); int sent = count(start);
        Host.until(() -> false, 1000); assertEquals(sent, count(start));
    }
    /** Runs the app 16 s ahead while the servers hang, so the pending request times out. */
    static void unanswered(Runnable request) {
        synchronized (Host.server) { request.run(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); }
    }

    /** Beto calls Ana's room; Ana answers on the call screen with the microphone allowed. */
    NativeCallEngine answer() throws Exception {
        // Beto's call is placed before the app opens, so the invitation is already waiting when
        // reception connects.
        Host.signIn("s-beto"); beto = new Member("s-beto");
        beto.call(App.ROOM, false);
        App.open(new Intent());
        // The assignment to screen sits inside the condition, ahead of shown and find, which read
        // it; the != null only lets it join the && chain.
        App.await(() -> Host.front() instanceof CallActivity && (screen = (CallActivity) Host.front()) != null && shown("Contestar") && find("Contestar").isEnabled(), 10000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        find("Contestar").performClick();
        App.await(() -> App.engine() != null && "En llamada".equals(App.engine().status), 15000);
        return App.engine();
    }
    /** Picks an item of the "more" menu. */
    void menu(String title) {
        find("Más opciones").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Every item whose title matches has its listener called; a title with no match does
        // nothing and raises no error.
        for (int i = 0; i < popup.getMenu().size(); i++) { MenuItem item = popup.getMenu().getItem(i); if (item.getTitle().toString().equals(title)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item); }
    }
    /** Opens the "Traducir mi voz" sheet. */
    View sheet() { menu("Traducir mi voz"); return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    @Test public void captionsTurnOnShowTheNewestLineAndTurnOff() throws Exception {
        NativeCallEngine e = answer();
        menu("Subtítulos en español");
        App.await(() -> shown("CC · ESPAÑOL"), 5000);
        assertTrue(App.logged("caption_toggle ana {\"room_id\":\"" + App.ROOM + "\",\"enabled\":true}"));
        // The played audio goes out for transcription; the panel shows the newest line.
        App.await(() -> e.captions.lines.size() >= 2 && shown(e.captions.lines.get(e.captions.lines.size() - 1).optString("text")), 8000);
        assertTrue(App.logged("caption_audio ana {\"pcm\":\"8000 bytes\"}"));
        assertEquals("Audio 1.0 s · nivel 0", e.captions.lines.get(0).optString("text"));
        e.captions.line(Api.json("room_id", App.ROOM, "text", "¿Me oyes bien?"));
        App.await(() -> shown("¿Me oyes bien?"), 2000);
        menu("Subtítulos en español");
        App.await(() -> !shown("CC · ESPAÑOL") && App.logged("caption_toggle ana {\"room_id\":\"" + App.ROOM + "\",\"enabled\":false}"), 5000);
        // A toggle the server does not answer shows its error as the heading.
        unanswered(() -> menu("Subtítulos en español"));
        App.await(() -> shown("NEXO no respondió. Vuelve a intentarlo."), 2000);
    }

    @Test public void interpreterSendsMyVoicePlaysAndShowsTheOtherPersons() throws Exception {
        // The microphone hears a 440 Hz tone.
        byte[] tone = new byte[96000];
        // One second of 16-bit little-endian PCM: 48000 samples of a 440 Hz sine at amplitude
        // 8000, each written low byte then high byte; at i = 0 the sample is 0, and one cycle
        // spans 48000 / 440, about 109 samples.
        for (int i = 0; i < 48000; i++) { short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 48000)); tone[2 * i] = (byte) s; tone[2 * i + 1] = (byte) (s >> 8); }
        // The property must be set before answer() so the call's microphone reads this file.
        Path microphone = temp.newFile().toPath(); Files.write(microphone, tone); System.setProperty("webrtc.microphone", microphone.toString());
        NativeCallEngine e = answer();
        View sheet = sheet();
        find(sheet, "Tú hablas: English").performClick(); find(sheet, "La otra persona recibe: 日本語").performClick();
        ((View) find(sheet, "♫   Voz del intérprete").getParent()).performClick(); find(sheet, "Hombre").performClick();
        find(sheet, "Aplicar").performClick();
        App.await(() -> App.logged("call_interpreter ana {\"mode\":\"voice\",\"source\":\"en\",\"target\":\"ja\",\"voice\":\"male\"}"), 5000);
        App.await(() -> App.logged("interpreter_audio ana {\"pcm\":\"8000 bytes\"") && shown("日本語") && shown("Escuchando tu frase…"), 5000);
        // A nonzero level in Beto's cue shows the tone reached the interpreter; silent input gives
        // nivel 0, as in the subtitle line below.
        App.await(() -> beto.log.stream().anyMatch(line -> line.matches("interpreter_cue .*\\[en→ja\\] 1\\.0 s · nivel [1-9].*")), 5000);
        // Beto's translated voice plays instead of his own audio.
        NativeCallEngine.Peer peer = e.peers.values().iterator().next();
        beto.interpreter("voice", "es", "en", "female");
        App.await(() -> !peer.remoteAudio.enabled(), 5000);
        // 16000 zero samples, which is silence and hence the level 0 in the subtitle case.
        beto.speak(AudioTest.pcm(new int[16000]));
        App.await(() -> e.interpreter.diagnostics().contains("completadas por Android: 1"), 8000);
        // In subtitles mode his translation is shown.
        beto.interpreter("subtitles", "es", "en", "female");
        beto.speak(AudioTest.pcm(new int[16000]));
        App.await(() -> peer.remoteAudio.enabled() && shown("[es→en] 1.0 s · nivel 0") && shown("Beto · English"), 5000);
        find(sheet(), "Desactivar").performClick();
        App.await(() -> App.logged("call_interpreter ana {\"mode\":\"off\"") && !shown("日本語"), 5000);
        // A change the server does not answer keeps the old settings and offers a retry.
        unanswered(() -> find(sheet(), "Aplicar").performClick());
        assertEquals("off", e.interpreter.settings.optString("mode"));
        find(sheet(), "Reintentar").performClick();
        App.await(() -> count("call_interpreter ana {\"mode\":\"subtitles\"") == 2 && shown("日本語"), 5000);
    }

    @Test public void voiceTestPlaysTheBundledPhraseToTheEnd() throws Exception {
        answer();
        View sheet = sheet();
        find(sheet, "Probar voz en este teléfono").performClick();
        App.await(() -> find(sheet, "Android terminó la prueba.") != null, 5000);
    }

    @Test public void audioDiagnosticsShowLiveCountersAndCopyThem() throws Exception {
        answer();
        find(sheet(), "Ver estado de audio").performClick();
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's text view is found by its heading, which is the start of the counters text.
        TextView counters = (TextView) find(info.getWindow().getDecorView(), "NEXO 0.2.8-beta");
        assertTrue(counters.getText().toString().contains("Modo: off · es → en"));
        find("Silenciar micrófono").performClick();
        // The test keeps the view it found before muting, so the new state must appear in that
        // same view while the dialog stays open.
        App.await(() -> counters.getText().toString().contains("Estado: Micrófono silenciado"), 3000);
        // The positive button copies the counters to the clipboard, and the copy starts with the
        // same heading.
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        App.await(clipboard::hasPrimaryClip, 2000);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith("NEXO 0.2.8-beta") && copied.contains("Estado: Micrófono silenciado"));
    }

    @Test public void interpreterStateTakesOnlyFreshSnapshotsOfThisCall() throws Exception {
        NativeCallEngine e = answer(); NativeInterpreter voice = e.interpreter;
        NativeCallEngine.Peer peer = e.peers.values().iterator().next();
        // speaking is a deep copy made through toString and parsing, so editing it leaves current
        // untouched for the assertSame checks.
        JSONObject current = voice.state, speaking = new JSONObject(current.toString());
        long revision = current.getLong("revision");
        InterpreterModeRules.peer(speaking, peer.id).put("mode", "voice");
        // An older revision and another room's snapshot are ignored.
        voice.state(speaking.put("revision", revision - 1));
        voice.state(new JSONObject(speaking.toString()).put("room_id", App.FAMILY).put("revision", revision + 1));
        // assertSame shows a snapshot is stored as the very object passed in, so refusals leave
        // the old object in place.
        assertSame(current, voice.state); assertTrue(peer.remoteAudio.enabled());
        // An equal revision is applied again: Beto now speaks through the interpreter.
        voice.state(speaking.put("revision", revision));
        assertSame(speaking, voice.state); assertFalse(peer.remoteAudio.enabled());
        // A new self_id (a new connection) is taken whatever its revision.
        JSONObject reconnected = new JSONObject(current.toString()).put("self_id", "reconnected").put("revision", 0);
        voice.state(reconnected);
        assertSame(reconnected, voice.state); assertTrue(peer.remoteAudio.enabled());
    }

    @Test public void interpreterRefusesOneLanguageAndDropsChangesWhileOneIsPending() throws Exception {
        NativeInterpreter voice = answer().interpreter;
        // Equal source and target set the error, which the sheet then shows together with
        // Reintentar.
        voice.configure(Api.json("mode", "subtitles", "source", "en", "target", "en", "voice", "female"));
        assertEquals("Elige dos idiomas diferentes.", voice.error);
        View sheet = sheet();
        assertTrue(find(sheet, "Elige dos idiomas diferentes.").isShown() && find(sheet, "Reintentar").isShown());
        // Voice mode applies at once; what comes before the server's answer is dropped.
        voice.configure(Api.json("mode", "voice", "source", "es", "target", "en", "voice", "female"));
        assertEquals("voice", voice.settings.optString("mode")); assertEquals("", voice.error);
        // Sent while the voice request is pending, this change is dropped: once the voice request
        // is answered the log holds one request and target is still en.
        voice.configure(Api.json("mode", "subtitles", "source", "es", "target", "ja", "voice", "male"));
        App.await(() -> voice.own() != null && voice.own().optBoolean("ready"), 5000);
        assertEquals(1, count("call_interpreter ana")); assertEquals("en", voice.settings.optString("target"));
        // Other modes apply once the server agrees.
        voice.configure(Api.json("mode", "subtitles", "source", "es", "target", "ja", "voice", "male"));
        assertEquals("voice", voice.settings.optString("mode"));
        App.await(() -> voice.settings.optString("mode").equals("subtitles") && "subtitles".equals(voice.own().optString("mode")), 5000);
        // A voice request the server does not answer gives back the old settings and the original audio.
        unanswered(() -> voice.configure(Api.json("mode", "voice", "source", "es", "target", "ja", "voice", "male")));
        assertEquals("subtitles", voice.settings.optString("mode")); assertFalse(voice.originalSuppressed);
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, so the alpha of the centre pixel of
     * a 36 x 26 bitmap can be read; 128 may be off by 1 for rounding.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void languageFlagsFadeByTheAlphaTheyAreGiven() {
        Bitmap bitmap = Bitmap.createBitmap(36, 26, Bitmap.Config.ARGB_8888);
        LanguageFlag flag = new LanguageFlag("ja"); flag.setBounds(0, 0, 36, 26); flag.setAlpha(128);
        flag.draw(new Canvas(bitmap));
        assertEquals(128, Color.alpha(bitmap.getPixel(18, 13)), 1);
    }

    @Test public void captureStopsWhileMutedAndWhenTheServerFallsBehind() throws Exception {
        NativeCallEngine e = answer();
        e.interpreter.configure(Api.json("mode", "subtitles", "source", "es", "target", "en", "voice", "female"));
        App.await(() -> App.logged("interpreter_audio ana"), 5000);
        find("Silenciar micrófono").performClick();
        // Muting must stop interpreter audio: nothing new in the second after the media_state
        // line.
        stopsAfter("media_state ana {\"audio\":false", "interpreter_audio ana");
        int muted = count("interpreter_audio ana");
        find("Activar micrófono").performClick();
        App.await(() -> count("interpreter_audio ana") > muted, 5000);
        // Ten chunks left unanswered stop capture until the user retries.
        synchronized (Host.server) { App.await(() -> e.interpreter.error.equals("El audio perdió continuidad. Reintenta el intérprete."), 5000); }
        stopsAfter("interpreter_failure ana", "interpreter_audio ana");
    }
}
