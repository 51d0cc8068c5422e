/*
 * Creates the notification channel that incoming calls ring on, with its own sound and vibration,
 * and reports whether a ring on it would be heard. CallService creates it in onCreate and asks
 * soundAllowed before reporting a ring to the server.
 */
package online.daldaza.nexo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;

final class IncomingCallAlert {
    static final String CHANNEL = "calls-nexo-rebote-v3";

    static void create(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // An existing channel is left as is, because an app cannot change a channel's sound or
        // vibration once it has been created.
        if (manager.getNotificationChannel(CHANNEL) != null) return;
        // Carry over the importance the user chose for the previous channel
        NotificationChannel old = manager.getNotificationChannel("calls-nexo-rebote-v2");
        int importance = old == null ? NotificationManager.IMPORTANCE_HIGH : old.getImportance();
        NotificationChannel call = new NotificationChannel(CHANNEL,
                "Llamadas · NEXO Rebote", importance);
        call.setDescription("Timbre NEXO Rebote y vibración para llamadas entrantes.");
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // The ringtone is a raw resource of this package, played with ringtone usage attributes.
        call.setSound(
                Uri.parse("android.resource://" + context.getPackageName() + "/raw/nexo_rebote_v1"),
                audio);
        call.setVibrationPattern(new long[]{65, 110, 90, 170, 130, 110,
                2590, 110, 90, 170, 130, 110, 2525});
        call.enableVibration(true);
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(call);
    }

    /**
     * Each condition must hold: notifications on, the channel present with at least default
     * importance and a sound, normal ringer mode, ring volume above zero and no Do Not Disturb
     * filter; e.g. vibrate mode or a ring volume of zero yields false.
     */
    static boolean soundAllowed(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        AudioManager audio = context.getSystemService(AudioManager.class);
        return manager.areNotificationsEnabled() && channel != null
                && channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT
                && channel.getSound() != null
                && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                && audio.getStreamVolume(AudioManager.STREAM_RING) > 0
                && manager.getCurrentInterruptionFilter()
                        == NotificationManager.INTERRUPTION_FILTER_ALL;
    }
}
