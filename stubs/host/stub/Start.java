// The start command's host (Robolectric stands in for the phone): starts the servers' stand-in, then the
// app signed in as Ana, runs it in real time and prints what it publishes to its page, the notifications
// it posts and the screens it opens. -Dseconds=N ends it (default 120); -Dcall=N has Beto call Ana's
// room after N seconds (default 15, 0 for none).
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import online.daldaza.nexo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String ROOM = "0a6e3c52-4d1f-4b8e-9a27-5c1d2e3f4a01";

    @Test public void run() throws Exception {
        Host.signIn("s-ana");
        Activity main = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        WebView page = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Web: " + shadowOf(page).getLastLoadedUrl());
        long begun = System.currentTimeMillis(), call = Long.getLong("call", 15) * 1000;
        Map<Integer, String> shown = new HashMap<>(); String[] last = {"", ""}; Member[] beto = {null};
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        try {
            Host.until(() -> {
                String state = shadowOf(page).getLastEvaluatedJavascript();
                if (state != null && !state.equals(last[0])) System.out.println("Página: " + (last[0] = state));
                for (StatusBarNotification item : notifications.getActiveNotifications()) {
                    Notification notice = item.getNotification();
                    String text = notice.extras.getCharSequence(Notification.EXTRA_TITLE) + " · " + notice.extras.getCharSequence(Notification.EXTRA_TEXT);
                    if (!text.equals(shown.put(item.getId(), text))) System.out.println("Notificación " + item.getId() + " (" + notice.getChannelId() + "): " + text);
                }
                String screen = Host.front() == null ? "" : Host.front().getClass().getSimpleName();
                if (!screen.equals(last[1])) System.out.println("Pantalla: " + (last[1] = screen));
                if (call > 0 && beto[0] == null && System.currentTimeMillis() - begun > call) try {
                    beto[0] = new Member("s-beto"); System.out.println("Beto llama: " + beto[0].call(ROOM, false));
                } catch (Exception error) { throw new IllegalStateException(error); }
                return false;
            }, Long.getLong("seconds", 120) * 1000);
        } finally { if (beto[0] != null) beto[0].close(); Host.reset(); }
    }
}
