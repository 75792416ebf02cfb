/*
 * Re-registers the app's alarms after boot, an app update, a clock or time-zone change, or a
 * change in exact-alarm permission, since AlarmManager alarms do not survive a reboot. Each
 * optional reminder is rescheduled only when its boolean flag in the "rb" preferences is true,
 * while PriereReceiver.schedule runs for every accepted action. After an update, a one-shot
 * "majInstallee" flag also posts a notification that opens MainActivity.
 */
package ci.breslev.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        String action = i == null ? null : i.getAction();
        if (action == null) return;
        // Any action outside this list returns here, so no alarm is touched for unrelated
        // broadcasts.
        if (!(action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.intent.action.MY_PACKAGE_REPLACED") || action.equals("android.intent.action.TIME_SET") || action.equals("android.intent.action.TIMEZONE_CHANGED") || action.equals("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED") || action.equals("android.intent.action.LOCKED_BOOT_COMPLETED"))) return;
        if (c.getSharedPreferences("rb", Context.MODE_PRIVATE).getBoolean("rem", false)) ReminderReceiver.schedule(c);
        if (c.getSharedPreferences("rb", Context.MODE_PRIVATE).getBoolean("hit", false)) HitReceiver.schedule(c);
        if (c.getSharedPreferences("rb", Context.MODE_PRIVATE).getBoolean("wakeOn", false)) WakeReceiver.schedule(c);
        PriereReceiver.schedule(c);
        // The flag is cleared before the notification is built, so the notice appears at most once
        // per flag set, even if posting it fails.
        if (action.equals("android.intent.action.MY_PACKAGE_REPLACED") && c.getSharedPreferences("rb", Context.MODE_PRIVATE).getBoolean("majInstallee", false)) {
            c.getSharedPreferences("rb", Context.MODE_PRIVATE).edit().putBoolean("majInstallee", false).apply();
            try {
                NotificationManager man = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                Notif.channel(c, "rb_maj", Txt.t(c, "Mises à jour de l’application", "App updates", "עדכוני היישומון"), NotificationManager.IMPORTANCE_DEFAULT);
                Intent open = new Intent(c, MainActivity.class);
                // FLAG_IMMUTABLE exists only from API 23, so older releases add 0 instead.
                PendingIntent pi = PendingIntent.getActivity(c, 4101, open, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
                Notification.Builder b = Notif.builder(c, "rb_maj").setContentTitle(Txt.t(c, "Mise à jour installée", "Update installed", "העדכון הותקן")).setContentText(Txt.t(c, "Touchez pour ouvrir Radio Breslev Côte d’Ivoire.", "Tap to open Radio Breslev Côte d’Ivoire.", "הקישו כדי לפתוח את רדיו ברסלב חוף השנהב.")).setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true).setContentIntent(pi);
                // Request code and notification id are both 4101, and errors in this block are
                // dropped because the alarms above are already set.
                man.notify(4101, b.build());
            } catch (Exception ignored) {}
        }
    }
}
