/*
 * Shared base of the Robolectric tests. lancer builds MainActivity through create, start and
 * resume, and keeps the activity and the object registered as the RBNative JavaScript interface;
 * appel then drives that object. The other helpers read back what the app produced: the last
 * evaluated script, the "rb" preferences, posted notifications and scheduled alarms. A test must
 * call lancer before appel or script, since both read the fields it sets.
 */
package ci.breslev.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

// Aide des tests : l'appli lancée, son pont, et ce qu'elle a posté ou programmé.
abstract class Appli {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity a;
    Object pont;

    MainActivity lancer(Intent i) {
        a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        pont = shadowOf(a.web).getJavascriptInterface("RBNative");
        return a;
    }

    /**
     * Launch.appel puts MainActivity.K and "|" before the body, then waits for started threads and
     * the main looper, so the return value and side effects are settled by the time this returns.
     */
    Object appel(String m, String corps) throws Exception { return Launch.appel(pont, m, corps); }

    String script() { return shadowOf(a.web).getLastEvaluatedJavascript(); }

    SharedPreferences rb() { return app.getSharedPreferences("rb", Context.MODE_PRIVATE); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    Notification notif(int id) { return shadowOf(nm()).getNotification(id); }

    /**
     * String.valueOf turns a missing title into the text "null" rather than throwing.
     */
    static String titre(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }

    static String texte(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    /** The alarm that goes to receiver r, or null. */
    ScheduledAlarm alarme(Class<?> r) {
        // Matches on the class name of the component in each PendingIntent's saved intent. Alarms
        // with no PendingIntent are skipped, and the first match in the shadow's list wins.
        for (ScheduledAlarm al : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (al.operation != null && r.getName().equals(shadowOf(al.operation).getSavedIntent().getComponent().getClassName())) return al;
        return null;
    }
}
