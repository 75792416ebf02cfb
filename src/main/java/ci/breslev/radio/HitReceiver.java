/*
 * Posts a daily hitbodedout reminder at a minute of the day stored in preferences. schedule
 * computes the next occurrence of "hitMin" and sets a one-shot wake-up alarm. onReceive first sets
 * the following day's alarm, then posts the notification, so the daily chain continues only while
 * the "hit" flag stays true. cancel removes the pending alarm through the same PendingIntent that
 * pi builds.
 */
package ci.breslev.radio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class HitReceiver extends BroadcastReceiver {
    /**
     * Request code 21 and the same explicit intent give a matching PendingIntent on every call, so
     * cancel finds the alarm set by schedule, and a new schedule replaces it rather than adding a
     * second.
     */
    static PendingIntent pi(Context c) {
        Intent i = new Intent(c, HitReceiver.class);
        return PendingIntent.getBroadcast(c, 21, i, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    static void schedule(Context c) {
        // hitMin : minutes après minuit (0 = minuit)
        int m = c.getSharedPreferences("rb", Context.MODE_PRIVATE).getInt("hitMin", 0);
        // Out-of-range stored values fall back to midnight, e.g. 1500 becomes 0.
        if (m < 0 || m >= 1440) m = 0;
        Calendar then = Calendar.getInstance();
        // Worked example: m = 1350 gives hour 22 and minute 30.
        then.set(Calendar.HOUR_OF_DAY, m / 60);
        then.set(Calendar.MINUTE, m % 60);
        then.set(Calendar.SECOND, 0);
        then.set(Calendar.MILLISECOND, 0);
        // A time today that is now or already past moves to tomorrow, so the alarm is always in
        // the future; at exactly 22:30:00.000 it goes to the next day.
        if (then.getTimeInMillis() <= System.currentTimeMillis()) then.add(Calendar.DAY_OF_MONTH, 1);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long t = then.getTimeInMillis();
        try {
            // Exact idle-permitted alarms are used when MainActivity.exact is true on API 23+,
            // inexact idle-permitted ones otherwise on 23+, and setExact below 23; any exception
            // falls back to plain set.
            if (MainActivity.exact(c) && Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi(c));
            else if (Build.VERSION.SDK_INT >= 23) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi(c));
            else am.setExact(AlarmManager.RTC_WAKEUP, t, pi(c));
        } catch (Exception e) { am.set(AlarmManager.RTC_WAKEUP, t, pi(c)); }
    }

    static void cancel(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi(c));
    }

    @Override public void onReceive(Context c, Intent i) {
        // A late alarm that fires after the feature is switched off does nothing and does not
        // reschedule, which ends the chain.
        if (!c.getSharedPreferences("rb", Context.MODE_PRIVATE).getBoolean("hit", false)) return;
        // Rescheduling before notifying keeps the daily chain alive even if the notification below
        // fails.
        schedule(c);
        NotificationManager man = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Notif.channel(c, "rb_hit", Txt.t(c, "Hitbodedout : rappel de minuit", "Hitbodedut: midnight reminder", "התבודדות: תזכורת חצות"), NotificationManager.IMPORTANCE_DEFAULT);
        Intent open = new Intent(c, MainActivity.class).putExtra("go", "hitbodedout");
        PendingIntent pt = PendingIntent.getActivity(c, 21, open, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        String body = Txt.t(c, "Prends quelques instants pour parler au Créateur avec tes propres mots.", "Take a few moments to speak to the Creator in your own words.", "הקדש/י כמה רגעים לדבר עם הבורא במילים שלך.");
        // The title differs when hitMin is 0, meaning midnight, from any other chosen time.
        Notification.Builder b = Notif.builder(c, "rb_hit").setContentTitle(c.getSharedPreferences("rb", Context.MODE_PRIVATE).getInt("hitMin", 0) == 0 ? Txt.t(c, "Hitbodedout : il est minuit", "Hitbodedut: it is midnight", "התבודדות: הגיעה חצות") : Txt.t(c, "Hitbodedout : ton rendez-vous spirituel", "Hitbodedut: your spiritual appointment", "התבודדות: הפגישה הרוחנית שלך")).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setSmallIcon(android.R.drawable.ic_popup_reminder).setAutoCancel(true).setContentIntent(pt);
        // Id 21 is reused, so a new day's reminder replaces one still shown.
        try { man.notify(21, b.build()); } catch (Exception ignored) {}
    }
}
