/*
 * Arms alarms through AlarmManager and, when one fires, starts WakeService to ring. Two request
 * codes keep the repeating main alarm (REQ, action WAKE_MAIN) apart from the one-shot delayed
 * alarm (REQ_ONCE, WAKE_ONCE). Settings and results are shared through the "rb" preferences.
 * schedule() picks the next time with next() and arms it through scheduleAlarm(), which tries an
 * alarm clock, then an exact alarm, then an inexact one. onReceive reads the source and ramp for
 * the alarm that fired, re-arms the main alarm and starts the service in the foreground, with
 * secours() posting a notification if that fails.
 */
package ci.breslev.radio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import java.util.Calendar;

// Déclenche la sonnerie du réveil + reprogramme le prochain.
// Utilisé pour le réveil principal ET pour le réveil ponctuel.
public class WakeReceiver extends BroadcastReceiver {

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("rb", Context.MODE_PRIVATE); }
    static final int REQ = 30;       // alarme réveil principal
    static final int REQ_ONCE = 31;  // alarme ponctuelle "dans X"

    /**
     * Updates an existing matching PendingIntent rather than creating another; FLAG_IMMUTABLE is
     * added from API 23.
     */
    static int pendingFlags() { return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0); }

    /**
     * The same request code and action yield the same PendingIntent each time, which lets
     * schedule() cancel the previously armed main alarm.
     */
    static PendingIntent broadcastIntent(Context c, int req, String action) {
        Intent i = new Intent(c, WakeReceiver.class).setAction("ci.breslev.radio.WAKE_" + action);
        return PendingIntent.getBroadcast(c, req, i, pendingFlags());
    }

    // show : ce que l'horloge du système ouvre quand tu tapes l'icône "prochaine alarme"
    // en haut de ton écran (barre d'état). On le dirige vers l'écran d'alarme de l'application.
    static PendingIntent show(Context c) {
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one;
        // getActivity and getBroadcast with the same REQ are still distinct PendingIntents.
        Intent intent = new Intent(c, MainActivity.class).putExtra("go", "reveil")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(c, REQ, intent, pendingFlags());
    }

    // Prochain déclenchement pour des jours donnés (bit0 = dimanche).
    static long next(int min, int days, long after) {
        // min is minutes since midnight and days a weekday bitmask, with 0 meaning any day. Today
        // plus seven days are tried, so every weekday appears at least once after today. Example:
        // min 390 (06:30), days 62, after Saturday 07:00: Saturday is past, Sunday is bit 0
        // (unset), and Monday bit 1 is set, so Monday 06:30 is returned. The result is 0 only when
        // no bit 0–6 is set.
        for (int k = 0; k < 8; k++) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(after);
            c.add(Calendar.DATE, k);
            c.set(Calendar.HOUR_OF_DAY, min / 60);
            c.set(Calendar.MINUTE, min % 60);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // The 999 ms margin treats a candidate within a second after after as past: an alarm
            // delivered at 06:29:59.500 skips 06:30:00.000 instead of rescheduling itself for half
            // a second later.
            if (c.getTimeInMillis() <= after + 999) continue;
            // DAY_OF_WEEK runs 1 (Sunday) to 7, so wd is 0–6; the default 63 sets bits 0–5, Sunday
            // through Friday.
            int wd = c.get(Calendar.DAY_OF_WEEK) - 1;
            if (days == 0 || ((days >> wd) & 1) == 1) return c.getTimeInMillis();
        }
        return 0;
    }

    static void scheduleAlarm(Context c, long t, PendingIntent pi) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // If setAlarmClock throws below API 23, control falls through to the inexact path below.
        if (MainActivity.exact(c)) {
            try { am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, show(c)), pi); return; }
            catch (Exception e) {
                try {
                    if (Build.VERSION.SDK_INT >= 23) { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi); return; }
                } catch (Exception e2) {}
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= 23) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
            else am.set(AlarmManager.RTC_WAKEUP, t, pi);
        } catch (Exception e) {
            // Last resort when the idle-aware call throws.
            am.set(AlarmManager.RTC_WAKEUP, t, pi);
        }
    }

    static long schedule(Context c) {
        SharedPreferences p = prefs(c);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = broadcastIntent(c, REQ, "MAIN");
        // Cancelled first so that disabling or rescheduling never leaves a stale main alarm.
        am.cancel(pi);
        // wakeNext 0 records that no main alarm is armed.
        if (!p.getBoolean("wakeOn", false)) { p.edit().putLong("wakeNext", 0).apply(); return 0; }
        long t = next(p.getInt("wakeMin", 6 * 60 + 30), p.getInt("wakeDays", 63), System.currentTimeMillis());
        // A zero time means no selectable weekday, so the alarm is switched off rather than left
        // on with nothing armed.
        if (t == 0) { p.edit().putBoolean("wakeOn", false).putLong("wakeNext", 0).apply(); return 0; }
        scheduleAlarm(c, t, pi);
        p.edit().putLong("wakeNext", t).apply();
        return t;
    }

    // Réveil ponctuel après un délai donné : sonne une seule fois.
    static long once(Context c, long delayMs, String what, boolean ramp) {
        SharedPreferences p = prefs(c);
        long t = System.currentTimeMillis() + delayMs;
        // The broadcast carries no extras, so source and ramp are stored here for onReceive; any
        // value other than "sonnerie" becomes "radio". REQ_ONCE keeps the one-shot alarm separate
        // from the main one.
        p.edit().putString("onceSrc", "sonnerie".equals(what) ? "sonnerie" : "radio")
                .putBoolean("onceRamp", ramp).apply();
        scheduleAlarm(c, t, broadcastIntent(c, REQ_ONCE, "ONCE"));
        return t;
    }

    @Override public void onReceive(Context c, Intent intent) {
        // A null intent or action is handled as the main alarm.
        String act = intent == null ? null : intent.getAction();
        SharedPreferences p = prefs(c);
        String src; boolean ramp;
        // One-shot alarms ring without checking wakeOn.
        if (act != null && act.endsWith("WAKE_ONCE")) {
            src = p.getString("onceSrc", "radio");
            ramp = p.getBoolean("onceRamp", true);
        } else {
            // Ignores a main alarm that fires after being switched off.
            if (!p.getBoolean("wakeOn", false)) return;
            src = p.getString("wakeSrc", "radio");
            ramp = p.getBoolean("wakeRamp", true);
            // Aucun jour de la semaine coché = alarme ponctuelle : on déclenche, puis on s'éteint.
            if (p.getInt("wakeDays", 63) == 0) p.edit().putBoolean("wakeOn", false).apply();
            // Re-arms the next occurrence before ringing starts; after the switch-off above,
            // schedule() instead cancels and records wakeNext 0.
            schedule(c);
        }
        Intent svc = new Intent(c, WakeService.class).setAction("ring")
                .putExtra("src", src).putExtra("ramp", ramp);
        startFg(c, svc);
    }

    // Démarre la sonnerie en premier plan ; en cas d'échec, repli d'urgence.
    static void startFg(Context c, Intent svc) {
        try {
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(svc);
            else c.startService(svc);
        } catch (Exception e) {
            // Any exception starting the service goes to the notification fallback so the alarm
            // still makes a sound.
            secours(c);
        }
    }

    // Repli : si on n'a pas pu démarrer le service, on pose quand même une notification soi-même.
    // Son géré par la notification.
    static void secours(Context c) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = new NotificationChannel("rb_wake_secours",
                        Txt.t(c, "Réveil (secours)", "Alarm (backup)", "השכמה (גיבוי)"),
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
            }
            // Tap direct sur la notification : ouvre l'appli sur l'écran Réveil.
            Intent open = new Intent(c, MainActivity.class).putExtra("go", "reveil")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Notification.Builder nb = Notif.builder(c, "rb_wake_secours");
            nb.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle(Txt.t(c, "Réveil — ", "Alarm — ", "השכמה — ") + Txt.radio(c))
                    .setContentText(Txt.t(c, "C’est l’heure ! Touchez pour écouter la radio.",
                                    "It’s time! Tap to listen to the radio.", "הגיעה השעה! הקישו כדי להאזין לרדיו.")).setCategory(Notification.CATEGORY_ALARM)
                    .setPriority(Notification.PRIORITY_MAX).setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(c, 36, open, pendingFlags()));
            // Before API 26 there are no channels, so the sound is set on the notification itself.
            if (Build.VERSION.SDK_INT < 26)
                nb.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(37, nb.build());
        } catch (Exception e) {}
    }
}
