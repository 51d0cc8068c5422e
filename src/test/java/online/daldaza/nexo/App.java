package online.daldaza.nexo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

import stub.Host;

/** The app as its jobs start it: Ana signed in, against the servers' stand-in. */
final class App {
    static final String ROOM = "0a6e3c52-4d1f-4b8e-9a27-5c1d2e3f4a01", FAMILY = "0a6e3c52-4d1f-4b8e-9a27-5c1d2e3f4a02";

    static MainActivity open(Intent intent) throws Exception {
        Host.signIn("s-ana"); Host.server.log.clear();
        MainActivity main = (MainActivity) Host.launch(intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        await(App::connected, 15000);
        return main;
    }
    static WebView page(MainActivity main) { return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0); }
    static MainActivity.Bridge bridge(MainActivity main) { return (MainActivity.Bridge) shadowOf(page(main)).getJavascriptInterface("NexoAndroid"); }
    static NativeCallEngine engine() { CallService service = CallService.instance; return service == null ? null : service.engine; }
    /** The first view under view that matches. */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), match); if (found != null) return found; }
        return null;
    }
    /** Described so, or showing a text that starts so. */
    static boolean labelled(View view, String label) { return label.equals(String.valueOf(view.getContentDescription())) || view instanceof TextView && ((TextView) view).getText().toString().startsWith(label); }
    static boolean connected() { CallService service = CallService.instance; return service != null && service.socket != null && service.socket.connected(); }
    static Notification notice(int id) { return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id); }
    static String title(int id) { Notification notice = notice(id); return notice == null ? null : String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE)); }
    /** True once the server's log has a line starting so. */
    static boolean logged(String start) { return Host.server.log.stream().anyMatch(line -> line.startsWith(start)); }
    static void await(BooleanSupplier done, long ms) throws Exception { assertTrue(Host.until(done, ms)); }
}
