package online.daldaza.nexo;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.webrtc.PeerConnection.SignalingState.HAVE_LOCAL_OFFER;
import static org.webrtc.PeerConnection.SignalingState.STABLE;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToneGenerator;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

import stub.Host;
import stub.Member;

/** Incoming and outgoing calls, the call screen and its controls, room events, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    static final String SDP = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:9\r\n";
    Member beto, carla;
    @After public void close() { if (beto != null) beto.close(); if (carla != null) carla.close(); Host.reset(); }

    static View find(Predicate<View> match) { return App.find(Host.front().getWindow().getDecorView(), match); }
    /** The shown view in front whose text starts so or whose description is that. */
    static View view(String text) {
        return find(v -> v.isShown() && App.labelled(v, text));
    }
    static boolean shows(String text) { return view(text) != null; }
    static void tap(String text) { view(text).performClick(); }
    static void later(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }
    static PendingIntent ringAction(String key) { return App.notice(CallService.RINGING).extras.getParcelable(key, PendingIntent.class); }
    static String invitation(JSONObject joined, String user) throws Exception {
        JSONArray list = joined.getJSONObject("data").getJSONArray("invitations");
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("user_id").equals(user)) return list.getJSONObject(i).getString("call_id");
        return null;
    }
    /** Runs the main thread one task at a time until done holds, so nothing queued after that point has run. */
    static void step(BooleanSupplier done) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < end);
            if (main.isIdle()) Thread.sleep(1); else main.runOneTask();
        }
    }

    /** The app open in front while Beto calls Ana's room. */
    MainActivity ringing(boolean video) throws Exception {
        MainActivity main = App.open(new Intent()); beto = new Member("s-beto");
        beto.call(App.ROOM, video);
        App.await(() -> App.notice(CallService.RINGING) != null && Host.front() instanceof CallActivity, 10000);
        return main;
    }
    /** Ana calls a room from the web page. */
    MainActivity calling(String room) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        MainActivity main = App.open(new Intent()); beto = new Member("s-beto");
        App.bridge(main).call(room, false, "");
        return main;
    }
    /** The id of the newest invitation the member got, once the app's call has joined. */
    static String invite(Member member) throws Exception { App.await(() -> shows("Llamando…"), 10000); return member.await("call_invite", 5000).getString("call_id"); }

    @Test public void incomingCallRingsOpensTheScreenAndEndsElsewhereOrAtExpiry() throws Exception {
        // The ring can be heard: the phone's ring volume is up.
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ringing(false); carla = new Member("s-carla");
        Notification ring = App.notice(CallService.RINGING);
        assertEquals("Beto", App.title(CallService.RINGING));
        assertEquals(Notification.CATEGORY_CALL, ring.category);
        assertNotNull(ringAction(Notification.EXTRA_ANSWER_INTENT)); assertNotNull(ringAction(Notification.EXTRA_DECLINE_INTENT));
        assertTrue(beto.await("call_received", 5000).getBoolean("audible"));
        assertTrue(shows("Te está llamando…") && shows("Beto"));
        // A second invitation while ringing is rejected on the server.
        String second = invitation(carla.call(App.FAMILY, false), "ana");
        App.await(() -> App.logged("POST /api/calls/" + second + "/reject ana"), 5000);
        assertEquals("Beto", App.title(CallService.RINGING));
        // The caller hanging up ends the ring; a new ring ends at its expiry.
        beto.hangup();
        App.await(() -> App.notice(CallService.RINGING) == null && shows("La llamada terminó"), 5000);
        beto.call(App.ROOM, false);
        App.await(() -> App.notice(CallService.RINGING) != null, 5000);
        later(61);
        App.await(() -> App.notice(CallService.RINGING) == null, 2000);
    }

    @Test public void rejectingOnTheScreenOrTheNotificationTellsTheCaller() throws Exception {
        ringing(false);
        tap("Rechazar");
        assertNotNull(beto.await("call_reject", 5000));
        App.await(() -> App.notice(CallService.RINGING) == null, 5000);
        beto.call(App.ROOM, false);
        App.await(() -> App.notice(CallService.RINGING) != null, 5000);
        Host.send(ringAction(Notification.EXTRA_DECLINE_INTENT));
        assertNotNull(beto.await("call_reject", 5000));
        App.await(() -> App.notice(CallService.RINGING) == null, 5000);
    }

    @Test public void answeringAsksForMicrophoneAndCameraThenConnectsWithTheCaller() throws Exception {
        ringing(true);
        Host.send(ringAction(Notification.EXTRA_ANSWER_INTENT));
        App.await(() -> shadowOf(Host.front()).getLastRequestedPermission() != null, 5000);
        ShadowActivity.PermissionsRequest asked = shadowOf(Host.front()).getLastRequestedPermission();
        assertEquals(81, asked.requestCode);
        assertArrayEquals(new String[]{RECORD_AUDIO, CAMERA}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, CAMERA);
        Host.front().onRequestPermissionsResult(81, asked.requestedPermissions, new int[]{0, 0});
        App.await(() -> shows("En llamada · 00:0") && shows("Beto"), 10000);
        assertNotNull(beto.await("call_accept", 5000));
        assertNotNull(beto.await("connected", 5000));
        // The stand-in's avatars are 1 pixel wide, unlike the app's own icon.
        App.await(() -> App.logged("GET /api/auth/avatar/beto.png ana") && find(v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() == 1) != null, 5000);
    }

    @Test public void outgoingCallShowsTheRoomAndTheInvitationUntilAnswered() throws Exception {
        calling(App.ROOM);
        App.await(() -> shows("Llamando…") && shows("Ana y Beto") && App.logged("GET /api/auth/avatar/room-ab.png ana"), 10000);
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        String id = beto.await("call_invite", 5000).getString("call_id");
        beto.received(id, false);
        App.await(() -> shows("Aviso entregado"), 5000);
        beto.received(id, true);
        App.await(() -> shows("Sonando…"), 5000);
        beto.answer(id);
        App.await(() -> shows("En llamada"), 10000);
        assertNotNull(beto.await("connected", 5000));
        // "Colgar" on the availability notification hangs up.
        Notification.Action hangup = App.notice(CallService.AVAILABLE).actions[0];
        assertEquals("Colgar", hangup.title.toString());
        Host.send(hangup.actionIntent);
        assertNotNull(beto.await("peer_left", 5000));
        App.await(() -> App.engine() == null && shows("Llamada finalizada"), 2000);
    }

    @Test public void inCallControlsMuteCameraSpeakerFlipReturnToChatAndHangUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        ringing(false);
        tap("Contestar");
        App.await(() -> shows("En llamada"), 10000);
        tap("Silenciar micrófono");
        App.await(() -> App.logged("media_state ana {\"audio\":false,\"video\":false") && shows("Activar micrófono"), 5000);
        tap("Activar cámara");
        assertEquals(82, shadowOf(Host.front()).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        Host.front().onRequestPermissionsResult(82, new String[]{CAMERA}, new int[]{0});
        App.await(() -> App.logged("media_state ana {\"audio\":false,\"video\":true") && shows("Apagar cámara"), 5000);
        tap("Activar altavoz");
        App.await(() -> shows("Usar auricular"), 2000);
        tap("Más opciones");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu(); MenuItem flip = null;
        for (int i = 0; i < menu.getMenu().size(); i++) if (menu.getMenu().getItem(i).getTitle().toString().equals("Girar cámara")) flip = menu.getMenu().getItem(i);
        assertTrue(flip.isEnabled());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(flip);
        // Back to the chat without hanging up; the availability notification leads back to the call.
        tap("Volver al chat sin colgar");
        App.await(() -> Host.front() instanceof MainActivity, 2000);
        assertNotNull(App.engine());
        Host.send(App.notice(CallService.AVAILABLE).contentIntent);
        App.await(() -> Host.front() instanceof CallActivity && shows("En llamada"), 2000);
        tap("Colgar");
        assertNotNull(beto.await("peer_left", 5000));
        assertNull(App.engine());
    }

    @Test public void familyCallFollowsItsPeersAndEndsWhenTheLastLeavesOrAccessOrConnectionIsLost() throws Exception {
        MainActivity main = calling(App.FAMILY); carla = new Member("s-carla");
        String forCarla = invite(carla);
        beto.answer(invite(beto)); carla.answer(forCarla);
        App.await(() -> App.engine() != null && App.engine().peers.size() == 2 && shows("En llamada"), 10000);
        // Carla turns her camera on: her video gets a tile; she leaves and it goes.
        Predicate<View> tile = v -> v instanceof SurfaceViewRenderer && v.isShown();
        assertNull(find(tile));
        carla.media(true, true);
        App.await(() -> find(tile) != null, 5000);
        // With four cameras on, the bottom row shares the width: every tile lies within the screen.
        Member betoTablet = new Member("s-beto"), carlaTablet = new Member("s-carla");
        beto.media(true, true); betoTablet.call(App.FAMILY, true); carlaTablet.call(App.FAMILY, true);
        ViewGroup tiles = (ViewGroup) find(tile).getParent();
        App.await(() -> tiles.getChildCount() == 4 && tiles.getChildAt(3).getWidth() > 0, 10000);
        for (int i = 0; i < 4; i++) assertTrue(tiles.getChildAt(i).getRight() <= tiles.getWidth());
        betoTablet.close(); carlaTablet.close(); beto.media(true, false);
        carla.hangup();
        App.await(() -> App.engine().peers.size() == 1 && find(tile) == null, 5000);
        assertTrue(shows("En llamada"));
        beto.hangup();
        App.await(() -> App.engine() == null && shows("Llamada finalizada"), 5000);
        // Losing access to the room ends its call.
        App.bridge(main).call(App.ROOM, false, "");
        App.await(() -> shows("Llamando…"), 10000);
        Host.server.withdraw(App.ROOM, "ana");
        App.await(() -> shows("Ya no tienes acceso a este Room"), 5000);
        Host.server.admit(App.ROOM, "ana");
        // So does losing the connection.
        App.bridge(main).call(App.ROOM, false, "");
        App.await(() -> shows("Llamando…"), 10000);
        Host.server.drop("ana");
        // The screen still renders in the moment the socket is down and the app has not heard of it.
        for (long end = System.currentTimeMillis() + 5000; CallService.instance.socket.connected() && System.currentTimeMillis() < end; ) Thread.sleep(10);
        CallActivity.refreshVisible();
        App.await(() -> shows("Se perdió la conexión"), 5000);
        assertEquals("connection_lost", CallService.instance.lastOutcome);
    }

    @Test public void collidingOffersAreIgnoredByTheImpoliteSideAndAnsweredByThePolite() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        MainActivity main = App.open(new Intent()); String own = CallService.instance.socket.id();
        // Socket ids are random: Beto's phone is taken with an id this phone is polite toward.
        do { if (beto != null) beto.close(); beto = new Member("s-beto"); } while (!CallRules.polite(own, beto.id()));
        App.bridge(main).call(App.ROOM, false, "");
        beto.answer(invite(beto));
        App.await(() -> shows("En llamada"), 10000);
        NativeCallEngine engine = App.engine(); NativeCallEngine.Peer polite = engine.peers.get(beto.id());
        // Holding an offer of its own, the polite side rolls it back, applies Beto's and answers.
        polite.pc.setLocalDescription(new SdpObserver() {
            public void onCreateSuccess(SessionDescription d) {} public void onSetSuccess() {} public void onCreateFailure(String e) {} public void onSetFailure(String e) {}
        }, new SessionDescription(SessionDescription.Type.OFFER, SDP));
        App.await(() -> polite.pc.signalingState() == HAVE_LOCAL_OFFER, 2000);
        engine.event("webrtc_signal", Api.json("from", beto.id(), "description", Api.json("type", "offer", "sdp", SDP)));
        App.await(() -> Host.server.log.stream().anyMatch(line -> line.startsWith("webrtc_signal ana {\"description\":{\"type\":\"answer\"") && line.contains("a=mid:9")), 5000);
        assertEquals(STABLE, polite.pc.signalingState());
        assertEquals(SDP, polite.pc.getRemoteDescription().description);
        // "z" sorts above every socket id, so this phone is impolite toward it and offers first; it ignores z's offer.
        engine.event("peer_joined", Api.json("id", "z", "room_id", App.ROOM));
        NativeCallEngine.Peer impolite = engine.peers.get("z");
        step(() -> impolite.pc.signalingState() == HAVE_LOCAL_OFFER);
        engine.event("webrtc_signal", Api.json("from", "z", "description", Api.json("type", "offer", "sdp", SDP)));
        assertTrue(impolite.ignoreOffer);
        // z leaves before the server's refusals of the signals sent to it are handled.
        engine.event("peer_left", Api.json("id", "z", "room_id", App.ROOM));
    }

    @Test public void eventsBeforeTheJoinAndSignalsBeforeThePeerAreReplayed() throws Exception {
        App.open(new Intent()); beto = new Member("s-beto");
        CallService.instance.startCall(App.ROOM, false, "");
        NativeCallEngine engine = App.engine();
        // Joined on the server, its answer not yet handled: Beto's receipt comes early and waits for it.
        step(() -> App.logged("call_join ana"));
        engine.event("call_received", Api.json("room_id", App.ROOM, "call_id", beto.await("call_invite", 5000).getString("call_id"), "audible", true));
        assertEquals(1, engine.earlyEvents.size());
        App.await(() -> engine.status.equals("Sonando…"), 5000);
        // A candidate from a peer not known yet is kept for it ("0" sorts below every socket id: this phone does not offer).
        engine.event("webrtc_signal", Api.json("from", "0", "candidate", Api.json("candidate", "candidate:1 1 UDP 1 127.0.0.1 9 typ host", "sdpMid", "0", "sdpMLineIndex", 0)));
        engine.event("peer_joined", Api.json("id", "0", "room_id", App.ROOM));
        assertEquals(1, engine.peers.get("0").candidates.size());
        assertTrue(engine.earlySignals.isEmpty());
    }

    @Test public void unansweredCallsEndRejectedUnansweredOrUnconfirmed() throws Exception {
        MainActivity main = calling(App.ROOM);
        beto.reject(invite(beto));
        App.await(() -> shows("Llamada rechazada"), 5000);
        assertEquals("rejected", CallService.instance.lastOutcome);
        // Beto's phone rang, but nobody answered by the deadline.
        App.bridge(main).call(App.ROOM, false, "");
        beto.received(invite(beto), true);
        App.await(() -> shows("Sonando…"), 5000);
        later(61);
        App.await(() -> shows("No contestaron"), 2000);
        assertEquals("no_answer", CallService.instance.lastOutcome);
        // Nothing confirmed that the invitation reached him.
        App.bridge(main).call(App.ROOM, false, "");
        App.await(() -> shows("Llamando…"), 10000);
        later(61);
        App.await(() -> shows("No se confirmó la recepción"), 2000);
        assertEquals("unconfirmed", CallService.instance.lastOutcome);
    }
}
