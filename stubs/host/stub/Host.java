// Stand-in for the Android system that hosts the app. Robolectric, the app's host here, records the
// services, activities and pending intents the app starts; this part creates them from their intents,
// runs the main looper in real time and keeps one stand-in of the app's servers for the JVM.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPendingIntent;

public final class Host {
    public static StandIn server;
    static ServiceController<? extends Service> service;
    /** The task's activities, the one in front last. */
    static final ArrayList<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static int startId;

    /** Starts the servers' stand-in once, and leaves the session cookie as the web sign-in does. */
    public static void signIn(String session) throws Exception {
        if (server == null) server = StandIn.start(Paths.get("stubs/data/nexo.json"));
        CookieManager.getInstance().setCookie("https://app.example", "nexo_session=" + session);
    }

    /** Starts an activity from its intent, as the launcher or the app itself would. */
    public static Activity launch(Intent intent) throws Exception { start(intent); return front(); }

    public static Activity front() { return activities.isEmpty() ? null : activities.get(activities.size() - 1).get(); }
    public static Service service() { return service == null ? null : service.get(); }

    /** Runs the app until done answers true or ms of real time have passed; the main looper follows the real clock. */
    public static boolean until(BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms, last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last)); last = now;
            dispatch();
            if (done.getAsBoolean()) return true;
            if (now > end) return false;
            Thread.sleep(10);
        }
    }

    /** Fires a pending intent the app made: broadcasts reach their receiver, the rest start as recorded. */
    public static void send(PendingIntent pending) throws Exception {
        ShadowPendingIntent shadow = shadowOf(pending); Intent intent = shadow.getSavedIntent();
        if (shadow.isBroadcastIntent()) ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(RuntimeEnvironment.getApplication(), intent);
        else pending.send();
        dispatch();
    }

    static void dispatch() throws Exception {
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        while (system.getNextStoppedService() != null) stopService();
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) stopService();
        for (Intent intent; (intent = system.getNextStartedActivity()) != null; ) start(intent);
        for (int i = activities.size() - 1; i >= 0; i--) if (activities.get(i).get().isFinishing()) {
            boolean wasFront = i == activities.size() - 1;
            activities.remove(i).pause().stop().destroy();
            if (wasFront && !activities.isEmpty()) activities.get(activities.size() - 1).resume();
        }
    }

    private static void stopService() { if (service != null) { service.destroy(); service = null; } }

    /** An activity already in the task is brought to the front with the new intent (single top, single task). */
    private static void start(Intent intent) throws Exception {
        // Links open outside the app; the permission dialog is answered by the test or left open.
        if (intent.getComponent() == null) { if (Intent.ACTION_VIEW.equals(intent.getAction())) System.out.println("Abre fuera de la app: " + intent.getData()); return; }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> front = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        for (ActivityController<? extends Activity> existing : activities) if (existing.get().getClass() == type) {
            if (existing != front) { front.pause(); activities.remove(existing); activities.add(existing); existing.resume(); }
            existing.newIntent(intent); return;
        }
        if (front != null) front.pause();
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Closes what the last run left open, so the next one starts clean. */
    public static void reset() {
        for (int i = activities.size() - 1; i >= 0; i--) { ActivityController<? extends Activity> activity = activities.remove(i); if (!activity.get().isDestroyed()) activity.pause().stop().destroy(); }
        stopService();
    }

    private Host() {}
}
