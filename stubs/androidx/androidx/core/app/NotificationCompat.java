// Stands in for androidx.core's NotificationCompat (not served here), handing on to the framework's Notification.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static final String CATEGORY_CALL = Notification.CATEGORY_CALL;
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX, VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC,
            VISIBILITY_PRIVATE = Notification.VISIBILITY_PRIVATE;

    public static class Builder {
        private final Notification.Builder b;
        public Builder(Context context, String channelId) { b = new Notification.Builder(context, channelId); }
        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
        public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }
        public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }
        public Builder setOngoing(boolean ongoing) { b.setOngoing(ongoing); return this; }
        public Builder setOnlyAlertOnce(boolean once) { b.setOnlyAlertOnce(once); return this; }
        public Builder addAction(int icon, CharSequence title, PendingIntent intent) { b.addAction(icon, title, intent); return this; }
        public Builder setCategory(String category) { b.setCategory(category); return this; }
        public Builder setPriority(int priority) { b.setPriority(priority); return this; }
        public Builder setVisibility(int visibility) { b.setVisibility(visibility); return this; }
        public Builder setTimeoutAfter(long ms) { b.setTimeoutAfter(ms); return this; }
        public Builder setFullScreenIntent(PendingIntent intent, boolean high) { b.setFullScreenIntent(intent, high); return this; }
        /**
         * A null style throws NullPointerException here, while androidx's builder accepts null.
         */
        public Builder setStyle(Style style) { b.setStyle(style.style); return this; }
        public Builder setAutoCancel(boolean auto) { b.setAutoCancel(auto); return this; }
        public Notification build() { return b.build(); }
    }

    public abstract static class Style {
        final Notification.Style style;
        Style(Notification.Style framework) { style = framework; }
    }

    public static class BigTextStyle extends Style {
        public BigTextStyle() { super(new Notification.BigTextStyle()); }
        public BigTextStyle bigText(CharSequence text) { ((Notification.BigTextStyle) style).bigText(text); return this; }
    }

    /**
     * Wraps the framework's Notification.CallStyle, which exists only from API level 31, whereas
     * androidx's CallStyle also builds call notifications on older levels.
     */
    public static class CallStyle extends Style {
        private CallStyle(Notification.Style framework) { super(framework); }
        public static CallStyle forIncomingCall(Person person, PendingIntent decline, PendingIntent answer) {
            return new CallStyle(Notification.CallStyle.forIncomingCall(person.person, decline, answer));
        }
    }
}
