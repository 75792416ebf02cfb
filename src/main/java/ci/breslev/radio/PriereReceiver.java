/*
 * Stores prayer reminder times in the "rb" preferences under "prieres" as {"l":[...]} and keeps
 * one alarm set for the earliest future entry. enregistrer filters and caps an incoming list,
 * saves it and schedules. Each alarm delivery to onReceive shows the reminder now due, drops
 * passed entries and schedules again, so the chain runs until the list is empty and schedule
 * cancels the alarm.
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

import org.json.JSONArray;
import org.json.JSONObject;

// ===================== RAPPELS DE PRIÈRE =====================
public class PriereReceiver extends BroadcastReceiver {
  /**
   * The fixed request code and intent yield the same PendingIntent every time, so a new alarm
   * replaces the old one and cancel matches it.
   */
  static PendingIntent pi(Context c) {
    return PendingIntent.getBroadcast(c, 23, new Intent(c, PriereReceiver.class),
      PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
  }

  static JSONArray liste(Context c) {
    try {
      // Returns null when the stored string is not JSON or lacks an "l" array.
      return new JSONObject(c.getSharedPreferences("rb", Context.MODE_PRIVATE).getString("prieres", "{}")).optJSONArray("l");
    } catch (Exception e) { return null; }
  }

  // format attendu : {l:[{t,titre,texte},...]}
  static void enregistrer(Context c, String js) {
    // out stays empty on any parse error, so malformed input clears the stored list.
    JSONArray out = new JSONArray();
    try {
      JSONArray in = new JSONObject(js).optJSONArray("l");
      long maintenant = System.currentTimeMillis();
      // 16 * 24 * 3600 * 1000 = 1382400000 ms.
      long limite = maintenant + 16L * 24 * 3600 * 1000; // 16 jours max
      // At most 60 entries are kept, in input order.
      if (in != null) for (int i = 0; i < in.length() && out.length() < 60; i++) {
        JSONObject o = in.optJSONObject(i); if (o == null) continue;
        // A missing t reads as 0 and is dropped along with past times and times beyond the limit.
        long t = o.optLong("t", 0); if (t <= maintenant || t > limite) continue;
        // The title is cut to 80 characters and the text to 160.
        out.put(new JSONObject().put("t", t)
          .put("titre", o.optString("titre", "").substring(0, Math.min(80, o.optString("titre", "").length())))
          .put("texte", o.optString("texte", "").substring(0, Math.min(160, o.optString("texte", "").length()))));
      }
    } catch (Exception e) {}
    c.getSharedPreferences("rb", Context.MODE_PRIVATE).edit()
      .putString("prieres", "{\"l\":" + out.toString() + "}").apply();
    schedule(c);
  }

  /**
   * A linear scan for the smallest t strictly after apres. Ties keep the first entry, and the
   * result is null when none qualifies.
   */
  static JSONObject prochain(Context c, long apres) {
    JSONArray l = liste(c); JSONObject best = null;
    if (l == null) return null;
    for (int i = 0; i < l.length(); i++) {
      JSONObject o = l.optJSONObject(i); if (o == null) continue;
      long t = o.optLong("t", 0);
      if (t > apres && (best == null || t < best.optLong("t"))) best = o;
    }
    return best;
  }

  static void schedule(Context c) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    JSONObject nx = prochain(c, System.currentTimeMillis());
    // With no future entry, any pending alarm is cancelled.
    if (nx == null) { am.cancel(pi(c)); return; }
    long t = nx.optLong("t");
    try {
      // The exact idle-proof alarm is used when MainActivity.exact allows it on API 23+, otherwise
      // an inexact idle-proof one. If setting throws, a plain set is used.
      if (MainActivity.exact(c) && Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi(c));
      else if (Build.VERSION.SDK_INT >= 23) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi(c));
      else am.setExact(AlarmManager.RTC_WAKEUP, t, pi(c));
    } catch (Exception e) { am.set(AlarmManager.RTC_WAKEUP, t, pi(c)); }
  }

  @Override public void onReceive(Context ctx, Intent it) {
    long maintenant = System.currentTimeMillis();
    // 1) la notification de l'horaire prévu (tolérance 10 min : téléphone qui dormait)
    JSONObject nx = prochain(ctx, maintenant - 10 * 60 * 1000L);
    // Only an entry due within the next minute is shown. An early delivery at 11:58:30 leaves the
    // 12:00 entry unshown but kept, because it is more than 60 s ahead.
    if (nx != null && nx.optLong("t") <= maintenant + 60 * 1000L) {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      Notif.channel(ctx, "rb_priere", Txt.t(ctx, "Rappels de prière", "Prayer reminders", "תזכורות תפילה"), NotificationManager.IMPORTANCE_DEFAULT);
      Intent open = new Intent(ctx, MainActivity.class);
      PendingIntent op = PendingIntent.getActivity(ctx, 23, open,
        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
      Notification.Builder b = Notif.builder(ctx, "rb_priere");
      b.setContentTitle(nx.optString("titre", "Radio Breslev CI"))
        .setContentText(nx.optString("texte", ""))
        .setStyle(new Notification.BigTextStyle().bigText(nx.optString("texte", "")))
        .setSmallIcon(android.R.drawable.ic_popup_reminder)
        .setAutoCancel(true)
        .setContentIntent(op);
      // The fixed id 23 makes each reminder replace the previous one.
      try { nm.notify(23, b.build()); } catch (Exception e) {}
    }
    // 2) on purge les moments passés et on prépare le suivant
    JSONArray l = liste(ctx); JSONArray reste = new JSONArray();
    // Keeps only entries more than 60 s ahead, the same window as the display check, so an entry
    // just shown is removed.
    if (l != null) for (int i = 0; i < l.length(); i++) { JSONObject o = l.optJSONObject(i); if (o != null && o.optLong("t") > maintenant + 60000L) reste.put(o); }
    ctx.getSharedPreferences("rb", Context.MODE_PRIVATE).edit().putString("prieres", "{\"l\":" + reste.toString() + "}").apply();
    schedule(ctx);
  }
}
