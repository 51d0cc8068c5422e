/*
 * Drives the app under Robolectric through its launch screen and its call-reception service.
 * stub.Host acts as the server and holds the web sign-in, and Member is a second person who calls.
 * Each test opens MainActivity with App.open and reads results from shadows (loaded URL, started
 * intents, looper time) and from App helpers for notifications, bridge state and the server log.
 * Timed behaviour moves forward by idling the main looper 25 s at a time.
 */
package online.daldaza.nexo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;
import stub.Member;

/** Opening the app, call reception, turning it off and on, and message notifications. */
@RunWith(RobolectricTestRunner.class)
public class ReceptionTest {
    Member beto;
    /**
     * Runs after every test: closes the member if one was made, then resets Host so notifications,
     * services and server state cannot leak into the next test.
     */
    @After public void close() { if (beto != null) beto.close(); Host.reset(); }

    /**
     * Asks the page's own WebViewClient, taken from its Robolectric shadow, about a main-frame GET
     * with a user gesture; shouldOverrideUrlLoading returns true when the app takes the link
     * itself, so the negation is true only when the WebView keeps loading it.
     */
    static boolean stays(WebView page, String url) {
        return !shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test public void openingTheAppShowsTheWebAppKeepsTrustedLinksAndOpensCalls() throws Exception {
        MainActivity main = App.open(new Intent().putExtra("path", "/app/room/" + App.ROOM));
        WebView page = App.page(main);
        // The path extra is appended to the app origin, so the room path in the intent becomes the
        // first URL the page loads.
        assertEquals("https://app.example/app/room/" + App.ROOM, shadowOf(page).getLastLoadedUrl());
        assertTrue(stays(page, "https://app.example/app/settings"));
        assertFalse(stays(page, "https://elsewhere.example/"));
        // The refused outside link must leave as an ACTION_VIEW intent, so another app opens it
        // rather than the page dropping it.
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Reception runs with the session cookie the web sign-in left.
        assertEquals("nexo_session=s-ana", CallService.instance.sessionCookie);
        App.bridge(main).call(App.ROOM, true, "");
        App.await(() -> Host.front() instanceof CallActivity, 5000);
        assertEquals(App.ROOM, Host.front().getIntent().getStringExtra("room"));
        assertTrue(Host.front().getIntent().getBooleanExtra("video", false));
    }

    /**
     * Beto's invitation is placed before App.open, so the ringing notice can only come from
     * invitations fetched once the service connects, and it must clear after he hangs up.
     */
    @Test public void receptionRunsInTheForegroundFetchesMissedCallsAndFollowsTheSession() throws Exception {
        Host.signIn("s-beto"); beto = new Member("s-beto");
        // An invitation made while the app was not running rings once it connects.
        beto.call(App.ROOM, false);
        MainActivity main = App.open(new Intent());
        App.await(() -> App.notice(CallService.RINGING) != null, 10000);
        beto.hangup();
        App.await(() -> App.notice(CallService.RINGING) == null, 10000);
        assertEquals("NEXO disponible para llamadas", App.title(CallService.AVAILABLE));
        assertTrue(shadowOf(App.page(main)).getLastEvaluatedJavascript().contains("\"connected\":true"));
        assertTrue(new org.json.JSONObject(App.bridge(main).state()).getBoolean("connected"));
        // The heartbeat every 25 s keeps the session; a new session connects anew; signing out stops reception.
        Host.until(() -> false, 100); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(25));
        App.await(() -> App.logged("heartbeat ana"), 5000);
        // Changing the cookie's value alone is enough: the test expects the next 25 s tick to
        // fetch incoming calls as carla.
        CookieManager.getInstance().setCookie("https://app.example", "nexo_session=s-carla");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(25));
        App.await(() -> App.logged("GET /api/calls/incoming carla"), 10000);
        // An empty value with Max-Age=0 deletes the cookie; after the next tick the service must
        // stop and take its AVAILABLE notice with it.
        CookieManager.getInstance().setCookie("https://app.example", "nexo_session=; Max-Age=0");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(25));
        App.await(() -> Host.service() == null, 5000);
        assertNull(App.notice(CallService.AVAILABLE));
    }

    /**
     * Turns reception off from the notification and back on from the page; CallService.enabled and
     * the bridge's enabled flag must agree after each step.
     */
    @Test public void desactivarStopsReceptionUntilThePageTurnsItBackOn() throws Exception {
        MainActivity main = App.open(new Intent());
        Notification available = App.notice(CallService.AVAILABLE);
        assertEquals("Desactivar", available.actions[0].title.toString());
        Host.send(available.actions[0].actionIntent);
        App.await(() -> Host.service() == null, 5000);
        assertFalse(CallService.enabled(main));
        assertFalse(new org.json.JSONObject(App.bridge(main).state()).getBoolean("enabled"));
        App.bridge(main).calls(true);
        App.await(App::connected, 15000);
        assertTrue(CallService.enabled(main));
        App.bridge(main).calls(false);
        App.await(() -> Host.service() == null, 5000);
    }

    @Test public void messagesNotifyOutsideTheAppAndOpenTheirRoom() throws Exception {
        MainActivity main = App.open(new Intent());
        // While the app is in front no message notification is posted.
        Host.server.post(App.ROOM, "beto", "Beto", "¿Hablamos?");
        // Notification id per room: floorMod keeps the hash in 0..99999 even when hashCode is
        // negative, so ids fall in 1000..100999; a hash of -5 gives 99995 and id 100995.
        int id = 1_000 + Math.floorMod(App.ROOM.hashCode(), 100_000);
        // The condition never holds, so the whole 1500 limit passes before checking that no notice
        // appeared.
        Host.until(() -> false, 1500);
        assertNull(App.notice(id));
        Host.reset(); // The user leaves the app; the system keeps reception running.
        RuntimeEnvironment.getApplication().startForegroundService(new Intent(RuntimeEnvironment.getApplication(), CallService.class));
        App.await(App::connected, 15000);
        Host.server.post(App.ROOM, "beto", "Beto", "¿Hablamos?");
        App.await(() -> App.notice(id) != null, 5000);
        assertEquals("¿Hablamos?", App.notice(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Host.send(App.notice(id).contentIntent);
        assertTrue(Host.front() instanceof MainActivity);
        assertEquals("https://app.example/app/room/" + App.ROOM, shadowOf(App.page((MainActivity) Host.front())).getLastLoadedUrl());
    }
}
