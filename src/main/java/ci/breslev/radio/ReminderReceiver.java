/*
 * Sets up a daily show reminder. schedule sets an inexact repeating alarm from the next 20:20 UTC.
 * Each delivery posts a notification naming that weekday's show, but only Sunday to Thursday and
 * only when the "rem" preference is true.
 */
package ci.breslev.radio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.TimeZone;

// ===================== RAPPELS D'ÉMISSIONS =====================
// 20:20 heure d'Abidjan = 20:20 UTC (pas de changement d'heure en Côte d'Ivoire) -> notification 10 min avant l'émission de 20:30
public class ReminderReceiver extends BroadcastReceiver {
  /**
   * Indexed by day, with 0 for Sunday through 4 for Thursday; the three arrays must stay aligned
   * with five entries each.
   */
  static final String[] T = {"Le Podcast du dimanche", "Le Bon Juif", "Chalom Bayit", "Micro-trottoir", "Questions et réponses"};
  static final String[] TE = {"The Sunday Podcast", "The Good Jew", "Shalom Bayit", "Street interviews", "Questions and answers"};
  static final String[] TH = {"הפודקאסט של יום ראשון", "היהודי הטוב", "שלום בית", "סקר רחוב", "שאלות ותשובות"};

  /**
   * Request code 20 keeps this alarm's PendingIntent stable, so schedule replaces it and cancel
   * matches it.
   */
  static PendingIntent pi(Context c) {
    return PendingIntent.getBroadcast(c, 20, new Intent(c, ReminderReceiver.class),
      PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
  }

  static void schedule(Context c) {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.set(Calendar.HOUR_OF_DAY, 20); cal.set(Calendar.MINUTE, 20); cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
    // If today's 20:20 UTC has passed, the first trigger moves to tomorrow.
    if (cal.getTimeInMillis() < System.currentTimeMillis()) cal.add(Calendar.DATE, 1);
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    // Inexact repeating lets the system shift delivery, so the notification may arrive somewhat
    // off 20:20.
    am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi(c));
  }

  static void cancel(Context c) {
    ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pi(c));
  }

  @Override public void onReceive(Context ctx, Intent it) {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // Calendar gives SUNDAY = 1 to SATURDAY = 7, so this yields 0 to 6 by the UTC date at
    // delivery.
    int day = cal.get(Calendar.DAY_OF_WEEK) - 1; // 0 = dimanche
    // Days 5 and 6 are Friday and Saturday, which also keeps the index within the five-entry
    // arrays.
    if (day > 4) return; // pas d'émission vendredi et samedi
    SharedPreferences p = ctx.getSharedPreferences("rb", Context.MODE_PRIVATE);
    // The flag is read on every delivery, so turning reminders off stops the notifications even
    // while the alarm stays set.
    if (!p.getBoolean("rem", false)) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    Notif.channel(ctx, "rb_rem", Txt.t(ctx, "Rappels d’émissions", "Show reminders", "תזכורות לתוכניות"), NotificationManager.IMPORTANCE_DEFAULT);
    Intent open = new Intent(ctx, MainActivity.class);
    PendingIntent op = PendingIntent.getActivity(ctx, 1, open,
      PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    Notification.Builder b = Notif.builder(ctx, "rb_rem");
    b.setContentTitle(Txt.t(ctx, "Radio Breslev CI — dans 10 minutes", "Radio Breslev CI — in 10 minutes", "רדיו ברסלב — בעוד 10 דקות"))
      .setContentText(Txt.t(ctx, T[day], TE[day], TH[day])
        + Txt.t(ctx, " · 20 h 30 (heure d’Abidjan)", " · 20:30 (Abidjan time)", " · 20:30 (שעון אבידג׳ן)"))
      .setSmallIcon(android.R.drawable.ic_popup_reminder)
      .setAutoCancel(true)
      .setContentIntent(op);
    // The fixed id 20 makes each day's reminder replace the previous one.
    try { nm.notify(20, b.build()); } catch (Exception e) {}
  }
}
