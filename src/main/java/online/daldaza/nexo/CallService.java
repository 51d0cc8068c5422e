/*
 * Keeps a foreground service alive that holds a Socket.IO websocket to the server. It turns call
 * invitations into a ringing notification and hosts at most one NativeCallEngine at a time. Socket
 * listeners post to the main-thread Handler, and Api.IO work posts its result back to it, so
 * incoming, engine and the notifications only change on the main thread. The static instance lets
 * snapshot and other classes reach the running service. A pending ring is tracked by incoming and
 * incomingGeneration; receive and clearIncoming bump the generation so that delayed work from an
 * older ring does nothing. The heartbeat reschedules itself every 25 s to reconnect, follow cookie
 * changes and extend the wake lock, while hangup and onDestroy tear a call down.
 */
package online.daldaza.nexo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallService extends Service {
    /**
     * Notification ids: the availability or in-call notice is posted under AVAILABLE and the ring
     * under RINGING, so cancelling the ring leaves the foreground notice in place.
     */
    static final int AVAILABLE = 41;
    static final int RINGING = 42;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this service;
     * volatile so static readers on other threads see the latest value.
     */
    static volatile CallService instance;
    final Handler main = new Handler(Looper.getMainLooper());
    Socket socket;
    NativeCallEngine engine;
    /**
     * The invitation that is ringing now, or null when nothing rings; startCall and clearIncoming
     * set it back to null.
     */
    JSONObject incoming;
    /**
     * Kept after a call ends, so snapshot can still report the finished room, its outcome and its
     * message while engine is null.
     */
    String lastRoom = "", lastMessage = "", lastOutcome = "ended", sessionCookie = "";
    /**
     * Set first in onDestroy; it stops changed from reposting the notice and stops hangup from
     * restarting the foreground state or calling stopSelf.
     */
    private boolean shuttingDown;
    private PowerManager.WakeLock callWake;
    /**
     * Counter stamped on delayed work for a ring; the work runs only if the value is unchanged, so
     * a timeout from an earlier ring cannot clear a newer one.
     */
    private int incomingGeneration;

    /**
     * Defaults to true when the preference was never written; only stop with
     * retainUntilApplicationExit writes false here.
     */
    static boolean enabled(Context context) {
        return context.getSharedPreferences("nexo", MODE_PRIVATE)
                .getBoolean("calls-enabled", true);
    }

    /**
     * With the flag set, the stored false makes later onStartCommand calls stop at once, unless
     * the intent resumes an outgoing call; without it, only the running instance is stopped.
     */
    static void stop(Context context, boolean retainUntilApplicationExit) {
        if (retainUntilApplicationExit) {
            context.getSharedPreferences("nexo", MODE_PRIVATE).edit()
                    .putBoolean("calls-enabled", false).apply();
        }
        context.stopService(new Intent(context, CallService.class));
    }

    /**
     * With a live engine its own snapshot is used; otherwise a placeholder is built, e.g. no
     * service gives phase null, outcome "ended" and an empty feedbackRoomId, while a service that
     * used a room gives phase "ended" for that room.
     */
    static JSONObject snapshot(Context context) {
        CallService service = instance;
        JSONObject call = service != null && service.engine != null
                ? service.engine.snapshot()
                : Api.json("roomId", JSONObject.NULL,
                        "phase", service != null && !service.lastRoom.isEmpty()
                                ? "ended" : JSONObject.NULL,
                        "feedbackRoomId", service == null ? "" : service.lastRoom,
                        "outcome", service != null ? service.lastOutcome : "ended",
                        "error", service != null ? service.lastMessage : "",
                        "audio", true, "video", false, "joining", false);
        // fullScreen is reported true below Android 14, because canUseFullScreenIntent only exists
        // from UPSIDE_DOWN_CAKE.
        return Api.json("enabled", enabled(context),
                "connected", service != null && service.socket != null
                        && service.socket.connected(),
                "notifications", NotificationManagerCompat.from(context)
                        .areNotificationsEnabled(),
                "fullScreen", Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || context
                        .getSystemService(NotificationManager.class)
                        .canUseFullScreenIntent(),
                "call", call);
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Channels are created before foreground runs, since startForeground posts on the
        // "availability" channel, and the ring uses the channel made by IncomingCallAlert.create.
        NotificationChannel service = new NotificationChannel(
                "availability", "Disponibilidad de NEXO", NotificationManager.IMPORTANCE_LOW);
        service.setDescription("Mantiene disponible esta beta para recibir llamadas y mensajes.");
        manager.createNotificationChannel(service);
        IncomingCallAlert.create(this);
        manager.createNotificationChannel(new NotificationChannel(
                "messages", "Mensajes y Rooms", NotificationManager.IMPORTANCE_DEFAULT));
        callWake = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NEXO:call");
        // Not reference counted, so one release frees the lock however many times it was acquired,
        // and a new timed acquire replaces the old timeout.
        callWake.setReferenceCounted(false);
        foreground(false, false);
    }

    /**
     * The test reads as (!enabled && !resumeCall) || no cookie: with calls disabled, an intent
     * carrying outgoing=true still connects, but an empty cookie always stops. START_STICKY
     * restarts come with a null intent, so resumeCall is false then.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        boolean resumeCall = intent != null && intent.getBooleanExtra("outgoing", false);
        if (!enabled(this) && !resumeCall || Api.cookie().isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        connect();
        return START_STICKY;
    }

    /**
     * Request codes 1 and 2, plus a data URI holding the call id and the answer flag, keep the
     * view and answer PendingIntents apart; extras alone would not, and FLAG_UPDATE_CURRENT would
     * overwrite one with the other.
     */
    private PendingIntent screen(String callId, boolean answer) {
        Intent intent = new Intent(this, CallActivity.class)
                .putExtra("call", callId).putExtra("answer", answer)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(Uri.parse("nexo://call/" + callId + "/" + answer));
        return PendingIntent.getActivity(this, answer ? 2 : 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * All actions share request code 0, so the data URI built from the action name and call id is
     * what keeps each PendingIntent separate.
     */
    private PendingIntent action(String name, String callId) {
        Intent intent = new Intent(this, CallActionReceiver.class)
                .setAction(name).putExtra("call", callId);
        intent.setData(Uri.parse("nexo://action/" + name + "/" + callId));
        return PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * In a call, the notice shows the engine status, reopens the call screen with an empty call id
     * and offers "hangup"; otherwise it shows the connection state, opens MainActivity and offers
     * "stop".
     */
    private Notification ongoing() {
        boolean inCall = engine != null;
        PendingIntent open = inCall ? screen("", false)
                : PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, "availability")
                .setSmallIcon(R.drawable.nexo_stat)
                .setContentTitle(inCall ? engine.status : socket != null && socket.connected()
                        ? "NEXO disponible para llamadas" : "NEXO reconectando…")
                .setContentText(inCall ? "Toca para volver a la llamada"
                        : "Recepción activa en este celular")
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .addAction(0, inCall ? "Colgar" : "Desactivar",
                        action(inCall ? "hangup" : "stop", ""))
                .build();
    }

    /**
     * Builds the foreground type mask from the API level: special use from Android 14, microphone
     * and camera only when asked and only from Android 11. It is called again when a call starts
     * or the camera toggles, to declare the new types.
     */
    void foreground(boolean withMicrophone, boolean withCamera) {
        int type = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && withMicrophone) {
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && withCamera) {
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(AVAILABLE, ongoing(), type);
        } else {
            startForeground(AVAILABLE, ongoing());
        }
    }

    /**
     * Repaints the foreground notice and pushes state to the UI; a SecurityException from notify
     * is ignored so state publishing still happens.
     */
    void changed() {
        if (!shuttingDown) {
            try {
                getSystemService(NotificationManager.class).notify(AVAILABLE, ongoing());
            } catch (SecurityException ignored) {}
        }
        MainActivity.publishState();
        CallActivity.refreshVisible();
    }

    /**
     * With a live socket for the same cookie, this only reconnects. After a cookie change, the old
     * socket loses its listeners before it disconnects, so its events can no longer touch this
     * service; an empty cookie leaves no socket at all.
     */
    private void connect() {
        String cookie = Api.cookie();
        if (socket != null && sessionCookie.equals(cookie)) {
            if (!socket.connected()) {
                socket.connect();
            }
            return;
        }
        if (socket != null) {
            socket.off();
            socket.disconnect();
        }
        if (cookie.isEmpty()) {
            return;
        }
        sessionCookie = cookie;
        try {
            IO.Options options = new IO.Options();
            options.transports = new String[]{"websocket"};
            options.reconnection = true;
            options.reconnectionDelay = 1_500;
            options.reconnectionDelayMax = 10_000;
            options.timeout = 12_000;
            // forceNew gives each cookie its own manager, so the Cookie header of an earlier
            // session is never reused.
            options.forceNew = true;
            options.extraHeaders = Map.of("Cookie", List.of(cookie),
                    "Origin", List.of("https://calls.example"));
            socket = IO.socket("https://calls.example", options);
            // After each connect the server is asked for pending calls, which picks up invitations
            // sent while the socket was down.
            socket.on(Socket.EVENT_CONNECT, args -> main.post(() -> {
                changed(); refreshIncoming();
            }));
            // Losing the socket ends an active call with outcome "connection_lost" and drops any
            // ring, since neither can be followed without events.
            socket.on(Socket.EVENT_DISCONNECT, args -> main.post(() -> {
                if (engine != null) {
                    hangup("Se perdió la conexión", "connection_lost");
                }
                clearIncoming();
                changed();
            }));
            socket.on(Socket.EVENT_CONNECT_ERROR, args -> main.post(this::changed));
            socket.on("call_invite", args -> main.post(() -> {
                if (args.length > 0 && args[0] instanceof JSONObject) {
                    receive((JSONObject) args[0]);
                }
            }));
            // These call events reach the engine only while one exists; without an engine they
            // only refresh the displayed state.
            for (String event : new String[]{"interpreter_state", "interpreter_cue", "caption_state",
                    "call_caption", "peer_joined", "peer_left", "webrtc_signal", "call_state",
                    "call_received", "call_accept", "call_reject", "call_timeout", "call_cancel",
                    "call_end"}) {
                socket.on(event, args -> main.post(() -> {
                    if (args.length == 0 || !(args[0] instanceof JSONObject)) {
                        return;
                    }
                    JSONObject payload = (JSONObject) args[0];
                    // A finished invitation drops the pending ring for the same call
                    if (event.matches("call_(accept|reject|timeout|cancel|end)")
                            && incoming != null
                            && incoming.optString("call_id")
                                    .equals(payload.optString("call_id"))) {
                        clearIncoming();
                    }
                    if (engine != null) {
                        engine.event(event, payload);
                    }
                    changed();
                }));
            }
            socket.on("notification", args -> main.post(() -> {
                if (args.length > 0 && args[0] instanceof JSONObject) {
                    message((JSONObject) args[0]);
                }
            }));
            // When access to a room is revoked, the call in that room is hung up and a ring for
            // that room is dropped.
            socket.on("room_access_changed", args -> main.post(() -> {
                if (args.length == 0 || !(args[0] instanceof JSONObject)) {
                    return;
                }
                String room = ((JSONObject) args[0]).optString("room_id");
                if (engine != null && engine.room.equals(room)) {
                    hangup("Ya no tienes acceso a este Room");
                }
                if (incoming != null && incoming.optString("room_id").equals(room)) {
                    clearIncoming();
                }
            }));
            socket.connect();
            // Any pending heartbeat is removed before a new one is scheduled 25 s out.
            main.removeCallbacks(heartbeat);
            main.postDelayed(heartbeat, 25_000);
        } catch (Exception error) {
            lastMessage = "No pudimos conectar la recepción de llamadas.";
            changed();
        }
    }

    /**
     * When the cookie is gone, the service stops. When it changed, the call is ended and the ring
     * dropped before connect rebuilds the socket. During a call, each run re-acquires the wake
     * lock for 120 s; at a 25 s interval it is renewed about four times before it could lapse.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (shuttingDown) {
                return;
            }
            if (Api.cookie().isEmpty()) {
                stopSelf();
                return;
            }
            if (!sessionCookie.equals(Api.cookie())) {
                if (engine != null) {
                    hangup("La sesión cambió");
                }
                clearIncoming();
                connect();
            }
            if (socket != null && !socket.connected()) {
                socket.connect();
            }
            emit("heartbeat", new JSONObject(), data -> {}, error -> {});
            if (engine != null && callWake != null) {
                callWake.acquire(2 * 60 * 1_000L);
            }
            main.postDelayed(this, 25_000);
        }
    };

    /**
     * Fails at once without a connected socket. Otherwise, a 15 s timeout and the acknowledgement
     * both run on the main thread, so the replied flag settles which one answers. An ack such as
     * {ok:false} with no error text gives "No se pudo conectar la llamada", and {ok:true} without
     * data gives an empty object.
     */
    void emit(String event, JSONObject payload, Consumer<JSONObject> ok, Consumer<String> error) {
        if (socket == null || !socket.connected()) {
            error.accept("Sin conexión con NEXO");
            return;
        }
        // Whichever comes first, the acknowledgement or the timeout, answers the caller
        boolean[] replied = {false};
        Runnable timeout = () -> {
            if (!replied[0]) {
                replied[0] = true;
                error.accept("NEXO no respondió. Vuelve a intentarlo.");
            }
        };
        main.postDelayed(timeout, 15_000);
        socket.emit(event, payload, (Ack) response -> main.post(() -> {
            if (replied[0]) return;
            replied[0] = true;
            main.removeCallbacks(timeout);
            JSONObject result = response.length > 0 && response[0] instanceof JSONObject
                    ? (JSONObject) response[0] : new JSONObject();
            if (result.optBoolean("ok")) {
                ok.accept(result.optJSONObject("data") != null
                        ? result.optJSONObject("data") : new JSONObject());
            } else {
                error.accept(result.optString("error", "No se pudo conectar la llamada"));
            }
        }));
    }

    /**
     * Network work runs on Api.IO. Only the first pending call is used. Failures are ignored, and
     * the next connect retries. An empty list leaves a ring that began while it was on its way.
     */
    void refreshIncoming() {
        int generation = incomingGeneration;
        Api.IO.execute(() -> {
            try {
                JSONArray calls = Api.request("/api/calls/incoming",
                        "GET", null).optJSONArray("calls");
                main.post(() -> {
                    if (!shuttingDown) {
                        if (calls != null && calls.length() > 0) {
                            // receive ignores a call id that is already ringing and rejects any
                            // other id, so repeated refreshes do not ring twice.
                            receive(calls.optJSONObject(0));
                        } else if (engine == null && generation == incomingGeneration) {
                            clearIncoming();
                        }
                    }
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Invalid or disabled invitations are dropped. During a call, a new one is rejected on the
     * server. While another call rings, a different id is rejected and the same id is ignored as a
     * duplicate.
     */
    private void receive(JSONObject call) {
        if (call == null || !enabled(this)
                || !CallRules.validInvitation(call, System.currentTimeMillis())) {
            return;
        }
        String id = call.optString("call_id");
        if (engine != null) {
            rejectOnServer(id, () -> {});
            return;
        }
        if (incoming != null) {
            if (!incoming.optString("call_id").equals(id)) {
                rejectOnServer(id, () -> {});
            }
            return;
        }
        incoming = call;
        int generation = ++incomingGeneration;
        // Milliseconds left before the invitation expires; the wake lock covers that span plus 5
        // s, capped at 70 s, e.g. 30 s left gives 35 s and 90 s left gives 70 s.
        long timeout = CallRules.expires(call) - System.currentTimeMillis();
        callWake.acquire(Math.min(5_000 + timeout, 70_000));
        // call_received is sent only when the ring notice was actually posted, and it says whether
        // the ring can be heard.
        if (ringNotification()) {
            boolean audible = IncomingCallAlert.soundAllowed(this);
            emit("call_received", Api.json("call_id", id, "audible", audible),
                    data -> {}, error -> {});
        }
        // With the app in the foreground, the call screen is opened directly instead of waiting
        // for the notice.
        if (MainActivity.resumed) {
            startActivity(new Intent(this, CallActivity.class)
                    .putExtra("call", id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        // The ring clears itself at expiry; the generation check stops this from clearing a later
        // ring or one that was already handled.
        main.postDelayed(() -> {
            if (generation == incomingGeneration) {
                clearIncoming();
                changed();
            }
        }, Math.max(0, timeout));
        changed();
    }

    /**
     * Returns false without posting when notifications are off or the ring channel is missing or
     * blocked, so receive then sends no call_received.
     */
    private boolean ringNotification() {
        if (incoming == null) {
            return false;
        }
        JSONObject from = incoming.optJSONObject("from");
        String caller = from == null ? "Llamada NEXO" : from.optString("name", "Llamada NEXO");
        String id = incoming.optString("call_id");
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(IncomingCallAlert.CHANNEL);
        if (!manager.areNotificationsEnabled() || channel == null
                || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return false;
        }
        Person person = new Person.Builder().setName(caller).setImportant(true).build();
        Notification notice = new NotificationCompat.Builder(this, IncomingCallAlert.CHANNEL)
                .setSmallIcon(R.drawable.nexo_stat)
                .setContentTitle(caller)
                .setContentText(incoming.optBoolean("video") ? "Videollamada entrante" : "Llamada entrante")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setTimeoutAfter(Math.max(1, CallRules.expires(incoming)
                        - System.currentTimeMillis()))
                .setContentIntent(screen(id, false))
                .setFullScreenIntent(screen(id, false), true)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(person,
                        action("reject", id), screen(id, true)))
                .build();
        // FLAG_INSISTENT repeats the sound until the ring is cancelled.
        notice.flags |= Notification.FLAG_INSISTENT;
        try {
            getSystemService(NotificationManager.class).notify(RINGING, notice);
            return true;
        } catch (SecurityException error) {
            lastMessage = "Permite las notificaciones para escuchar las llamadas.";
            return false;
        }
    }

    /**
     * Bumping the generation voids pending timeouts and refreshes for the old ring. The wake lock
     * is kept while a call runs, since the call also depends on it. changed is not called here, so
     * callers publish state themselves.
     */
    void clearIncoming() {
        incomingGeneration++;
        incoming = null;
        getSystemService(NotificationManager.class).cancel(RINGING);
        if (engine == null && callWake != null && callWake.isHeld()) {
            callWake.release();
        }
        CallActivity.refreshVisible();
    }

    /**
     * Acts only on the call that rings now; the ring is cleared after the server confirms, and the
     * id is checked again because the ring may have changed while the request ran.
     */
    void reject(String id) {
        if (incoming != null && incoming.optString("call_id").equals(id)) {
            rejectOnServer(id, () -> {
                if (incoming != null && incoming.optString("call_id").equals(id)) {
                    clearIncoming();
                }
                changed();
            });
        }
    }

    /**
     * The id goes into a URL path, so only a 36-character string of hex digits and hyphens is
     * sent; anything else returns quietly without ever running after. On failure, after does not
     * run and an error message is shown instead.
     */
    private void rejectOnServer(String id, Runnable after) {
        if (id == null || !id.matches("[0-9a-f-]{36}")) {
            return;
        }
        Api.IO.execute(() -> {
            try {
                Api.request("/api/calls/" + id + "/reject", "POST", new JSONObject());
                main.post(after);
            } catch (Exception error) {
                main.post(() -> {
                    lastMessage = "No se pudo rechazar. Revisa la conexión.";
                    changed();
                });
            }
        });
    }

    void startCall(String room, boolean video, String token) {
        if (engine != null) {
            return;
        }
        if (socket == null || !socket.connected()) {
            lastMessage = "Reconectando. Intenta contestar nuevamente.";
            changed();
            return;
        }
        // Caller name and photo are read before clearIncoming sets incoming to null; moving this
        // below it would lose them.
        String photo = incoming != null && incoming.optJSONObject("from") != null
                ? incoming.optJSONObject("from").optString("avatar_url", "") : "";
        String title = incoming == null || incoming.optJSONObject("from") == null
                ? "Llamada NEXO" : incoming.optJSONObject("from").optString("name");
        try {
            // The foreground types are raised to include the microphone before the engine starts;
            // any exception in this block ends the attempt with outcome "failed".
            foreground(true, video);
            clearIncoming();
            lastRoom = room;
            lastMessage = "";
            engine = new NativeCallEngine(this, room, video, token, title);
            engine.photoUrl = photo;
            callWake.acquire(2 * 60 * 1_000L);
            engine.start();
            changed();
        } catch (Exception error) {
            hangup("No se pudo iniciar el micrófono. Revisa sus permisos.", "failed");
        }
    }

    void hangup(String message) {
        hangup(message, "ended");
    }

    /**
     * engine is cleared first, so the rest of this method and changed treat the service as idle.
     * The last room is kept for feedback. When calls are disabled, the service stops once the call
     * ends, e.g. after an outgoing call resumed via onStartCommand.
     */
    void hangup(String message, String outcome) {
        NativeCallEngine current = engine;
        engine = null;
        if (current != null) {
            lastRoom = current.room;
            current.close();
            emit("room_leave", new JSONObject(), data -> {}, error -> {});
        }
        lastMessage = message;
        lastOutcome = outcome;
        if (callWake != null && callWake.isHeld()) {
            callWake.release();
        }
        if (!shuttingDown) {
            if (enabled(this)) {
                foreground(false, false);
            } else {
                stopSelf();
            }
        }
        changed();
    }

    void mute() {
        if (engine != null) {
            engine.mute();
        }
    }

    /**
     * The camera type follows the negation of engine.video, declared before the toggle; if either
     * step throws, only an error message is shown.
     */
    void camera() {
        if (engine != null) {
            try {
                foreground(true, !engine.video);
                engine.camera();
            } catch (Exception error) {
                lastMessage = "Permite el acceso a la cámara para activarla.";
                changed();
            }
        }
    }

    /**
     * Skipped while the app is in the foreground, for call notices and during a call. Only a room
     * id shaped like a UUID becomes a room path; any other goes to "/app/". The notice id in the
     * data URI keeps PendingIntents that share request code 0 apart.
     */
    private void message(JSONObject notice) {
        if (MainActivity.resumed || notice.optString("kind").equals("call") || engine != null) {
            return;
        }
        String room = notice.optString("room_id");
        Intent intent = new Intent(this, MainActivity.class).putExtra("path",
                room.matches("[0-9a-f-]{36}") ? "/app/room/" + room : "/app/");
        intent.setData(Uri.parse("nexo://notice/" + notice.optString("id")));
        Notification notification = new NotificationCompat.Builder(this, "messages")
                .setSmallIcon(R.drawable.nexo_stat)
                .setContentTitle(notice.optString("title", "NEXO"))
                .setContentText(notice.optString("body"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notice.optString("body")))
                .setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        try {
            // Ids run from 1 000 to 100 999, clear of 41 and 42, with one notice per room that
            // later ones replace; e.g. a hashCode of -5 gives floorMod 99 995 and id 100 995.
            getSystemService(NotificationManager.class)
                    .notify(1_000 + Math.floorMod(room.hashCode(), 100_000), notification);
        } catch (SecurityException ignored) {}
    }

    /**
     * shuttingDown is set before hangup, so hangup neither restarts the foreground state nor calls
     * stopSelf; clearing the Handler cancels the heartbeat, ring timeouts and emit timeouts.
     */
    @Override public void onDestroy() {
        shuttingDown = true;
        main.removeCallbacksAndMessages(null);
        hangup("Recepción desactivada");
        clearIncoming();
        if (socket != null) {
            socket.off();
            socket.disconnect();
            socket = null;
        }
        if (instance == this) {
            instance = null;
        }
        MainActivity.publishState();
        super.onDestroy();
    }

    /**
     * The service cannot be bound; it is driven only through start intents and its static
     * instance.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
