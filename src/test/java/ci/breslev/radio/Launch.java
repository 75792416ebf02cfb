package ci.breslev.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: launches MainActivity as the launcher does (-Dgo=section or -Ddata=uri may be given),
 * prints the page served, then runs the bridge calls of the file named by -Dcalls ("method body",
 * one a line) as the page's JavaScript would, and prints what each one did.
 * Run it with: mvn -q test -Dtest=Launch [-Dcalls=calls.txt]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    Application app = RuntimeEnvironment.getApplication();
    List<Object> vus = new ArrayList<>();

    @Test public void run() throws Exception {
        stubs.Stubs.start();
        // un téléphone a toujours un ANDROID_ID ; Robolectric n'en donne pas
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b7c9e0a1d3e4f");
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String data = System.getProperty("data", ""), go = System.getProperty("go", "");
        if (!data.isEmpty()) i = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        if (!go.isEmpty()) i.putExtra("go", go);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        WebView web = a.web;
        String url = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, requete(url, true));
        System.out.println("loaded " + url + "\nserved " + r.getStatusCode() + " " + r.getMimeType() + ", " + taille(r.getData()) + " bytes");
        rapport();
        String calls = System.getProperty("calls", "");
        if (calls.isEmpty()) return;
        Object bridge = shadowOf(web).getJavascriptInterface("RBNative");
        for (String ligne : Files.readAllLines(Paths.get(calls))) {
            if (ligne.trim().isEmpty()) continue;
            int sp = ligne.indexOf(' ');
            String nom = sp < 0 ? ligne : ligne.substring(0, sp), corps = sp < 0 ? "" : ligne.substring(sp + 1);
            System.out.println("> " + ligne);
            Object ret = appel(bridge, nom, corps);
            System.out.println("  returned: " + ret + "\n  script: " + shadowOf(web).getLastEvaluatedJavascript());
            rapport();
        }
    }

    /** A bridge call as the page makes it (key, "|", body), then the threads it started and the main looper run out. */
    static Object appel(Object bridge, String nom, String corps) throws Exception {
        Method m = bridge.getClass().getMethod(nom, String.class);
        m.setAccessible(true);
        Set<Thread> avant = new HashSet<>(Thread.getAllStackTraces().keySet());
        Object ret = m.invoke(bridge, MainActivity.K + "|" + corps);
        attendre(avant);
        return ret;
    }

    static WebResourceRequest requete(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    static int taille(InputStream in) throws Exception {
        if (in == null) return 0;
        int n = 0;
        while (in.read() >= 0) n++;
        return n;
    }

    // Laisse finir les fils lancés par l'appel et la boucle principale ; un fil qui attend sans fin
    // (boucle de messages, réserve de fils) est au repos.
    static void attendre(Set<Thread> avant) throws Exception {
        long fin = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean vivant = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) if (!avant.contains(t) && !t.isDaemon() && t.isAlive() && t.getState() != Thread.State.WAITING) vivant = true;
            if (!vivant) break;
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Notifications, alarmes, tâches, services et activités apparus depuis le rapport précédent.
    void rapport() {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (nouveau(n)) System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " — " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (ShadowAlarmManager.ScheduledAlarm al : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (nouveau(al)) System.out.println("  alarm: " + new Date(al.getTriggerAtMs()) + " -> " + shadowOf(al.operation).getSavedIntent().getComponent().getShortClassName());
        for (JobInfo j : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
            if (nouveau(j)) {
                System.out.println("  job: " + j.getId() + " " + j.getService().getShortClassName() + " every " + j.getIntervalMillis() / 60000 + " min, run once now");
                // Android lance la tâche dans sa première période : on la lance ici une fois.
                Set<Thread> avant = new HashSet<>(Thread.getAllStackTraces().keySet());
                Robolectric.buildService(NotifJob.class).create().get().onStartJob(null);
                try { attendre(avant); } catch (Exception e) { throw new RuntimeException(e); }
                rapport();
                return;
            }
        // un service démarré par l'appli est lancé comme Android le ferait
        Intent s = shadowOf(app).getNextStartedService();
        if (s != null) {
            System.out.println("  service: " + s.getComponent().getShortClassName() + (s.getAction() == null ? "" : " " + s.getAction()));
            try { Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(s.getComponent().getClassName()), s).create().startCommand(0, 1); }
            catch (ClassNotFoundException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
            rapport();
            return;
        }
        while ((s = shadowOf(app).getNextStartedActivity()) != null)
            System.out.println("  activity: " + s + (s.getExtras() == null ? "" : " " + s.getExtras()));
    }

    boolean nouveau(Object o) {
        for (Object v : vus) if (v == o) return false;
        vus.add(o);
        return true;
    }
}
