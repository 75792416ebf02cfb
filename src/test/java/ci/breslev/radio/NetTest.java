/*
 * Covers the app's network work against the Stubs services. It checks announcements read by
 * NotifJob.verifier and filtered before posting, page notifications and their permission, the
 * self-update download and installer session, AI requests, and playlist resolution. doc puts
 * documents into Stubs.documents, notifCfg saves the device and job settings the job later reads,
 * and titres collects what was posted. Each test starts with Stubs started, its document map
 * emptied and MainActivity launched.
 */
package ci.breslev.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.util.HashSet;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Stubs;

// Les travaux qui passent par le réseau, contre les stand-ins de stubs/.
@RunWith(RobolectricTestRunner.class)
public class NetTest extends Appli {
    static final String D = "0123456789abcdef0123456789abcdef";
    /**
     * Device queues live under appareils/D/notifs below this prefix, and shared announcements
     * under notifs.
     */
    static final String DOCS = "projects/p/databases/(default)/documents";

    @Before public void lancer() throws Exception {
        Stubs.start();
        Stubs.documents.clear();
        lancer(new Intent(app, MainActivity.class));
    }

    static String iso(long t) { return NotifJob.iso(t); }

    /**
     * Extra fields come in name and value pairs; an odd count throws at plus[i + 1]. Every
     * document also gets a texte built from its title.
     */
    static void doc(String nom, long t, String cat, String titre, String... plus) throws Exception {
        JSONObject f = new JSONObject().put("t", new JSONObject().put("timestampValue", iso(t)))
                .put("titre", new JSONObject().put("stringValue", titre)).put("texte", new JSONObject().put("stringValue", "texte de " + titre));
        if (cat != null) f.put("cat", new JSONObject().put("stringValue", cat));
        for (int i = 0; i < plus.length; i += 2) f.put(plus[i], new JSONObject().put("stringValue", plus[i + 1]));
        Stubs.ajouter(new JSONObject().put("name", nom).put("fields", f));
    }

    Set<String> titres() {
        Set<String> l = new HashSet<>();
        for (Notification n : shadowOf(nm()).getAllNotifications()) l.add(titre(n));
        return l;
    }

    @Test public void announcementsReadShownFilteredAndBounded() throws Exception {
        long now = System.currentTimeMillis();
        // The bound t starts an hour back, so newer documents are candidates, and membre false
        // hides member-only ones. Job id 37 confirms that the periodic job was scheduled.
        appel("notifCfg", new JSONObject().put("d", D).put("cats", new org.json.JSONArray().put("annonces").put("infos"))
                .put("cle", "k").put("projet", "p").put("membre", false).put("t", now - 3600_000).toString());
        assertEquals(37, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0).getId());
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Picks a greeting that Moment rejects at the current hour. From 5 to 18, "Bonne nuit"
        // falls outside its 19-to-5 window; otherwise "Bon après-midi" falls outside 12 to 18. At
        // 20 h, for example, the afternoon greeting is chosen.
        String horsMoment = h >= 5 && h < 19 ? "Bonne nuit" : "Bon après-midi";
        // Expected fate of each document: q1 from the device queue is shown and then deleted; a2
        // has an unsubscribed category; a3 and a4 need membership; a5 targets another platform; a7
        // fails the moment check; a8 is older than the bound.
        doc(DOCS + "/appareils/" + D + "/notifs/q1", now - 60_000, null, "File");
        doc(DOCS + "/notifs/a1", now - 1800_000, "annonces", "Annonce");
        doc(DOCS + "/notifs/a2", now - 1700_000, "emissions", "Autre catégorie");
        doc(DOCS + "/notifs/a3", now - 1600_000, "infos", "Infos");
        doc(DOCS + "/notifs/a4", now - 1500_000, "annonces", "Membres", "public", "membres");
        doc(DOCS + "/notifs/a5", now - 1400_000, "annonces", "iOS", "plateforme", "ios");
        doc(DOCS + "/notifs/a6", now - 1300_000, "annonces", "Android", "plateforme", "android");
        doc(DOCS + "/notifs/a7", now - 1200_000, "annonces", horsMoment);
        doc(DOCS + "/notifs/a8", now - 7200_000, "annonces", "Déjà lue");
        NotifJob.verifier(app);
        assertEquals(Set.of("File", "Annonce", "Android"), titres());
        assertFalse(Stubs.documents.containsKey(DOCS + "/appareils/" + D + "/notifs/q1"));
        // The bound moves to a7's time, the newest announcement read, even though a7 was not
        // shown.
        assertEquals(String.valueOf(NotifJob.lireT(iso(now - 1200_000))), appel("notifT", ""));
        // un membre voit les infos et les annonces réservées ; la borne ne relit rien
        app.getSharedPreferences("rbn", 0).edit().putBoolean("membre", true).putLong("t", now - 3600_000).commit();
        nm().cancelAll();
        NotifJob.verifier(app);
        assertEquals(Set.of("Annonce", "Infos", "Membres", "Android"), titres());
    }

    @Test public void announcementWithMicrosecondsIsShownOnce() throws Exception {
        long now = System.currentTimeMillis();
        appel("notifCfg", new JSONObject().put("d", D).put("cats", new org.json.JSONArray().put("annonces")).put("cle", "k").put("projet", "p").put("t", now - 3600_000).toString());
        // Three extra digits before Z lengthen the fractional second. The stored bound must still
        // exclude this document on the second pass, so it is shown only once.
        Stubs.ajouter(new JSONObject().put("name", DOCS + "/notifs/m1").put("fields", new JSONObject()
                .put("t", new JSONObject().put("timestampValue", iso(now - 60_000).replace("Z", "456Z")))
                .put("cat", new JSONObject().put("stringValue", "annonces")).put("titre", new JSONObject().put("stringValue", "Micro"))));
        NotifJob.verifier(app);
        assertEquals(Set.of("Micro"), titres());
        nm().cancelAll();
        NotifJob.verifier(app);
        assertTrue(titres().isEmpty());
    }

    @Test public void notificationsOffReadNothingAndShortDeviceCancelsTheJob() throws Exception {
        long now = System.currentTimeMillis();
        appel("notifCfg", new JSONObject().put("d", D).put("cats", new org.json.JSONArray().put("annonces")).put("cle", "k").put("projet", "p").put("t", now - 3600_000).toString());
        doc(DOCS + "/appareils/" + D + "/notifs/q1", now - 60_000, null, "File");
        // With notifications disabled, verifier reads nothing, so the queued document stays in the
        // map.
        shadowOf(nm()).setNotificationsEnabled(false);
        NotifJob.verifier(app);
        assertTrue(Stubs.documents.containsKey(DOCS + "/appareils/" + D + "/notifs/q1"));
        // A device id as short as "court" cancels the periodic job.
        appel("notifCfg", new JSONObject().put("d", "court").put("projet", "p").toString());
        assertTrue(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
    }

    @Test public void pageNotificationsAndPermission() throws Exception {
        appel("notifier", "{\"id\":\"x\",\"titre\":\"Bonjour à tous\",\"texte\":\"Émission spéciale\"}");
        // The title matches the bonjour window of 4 to 18. Outside those hours Moment drops the
        // notification, so the check accepts either outcome.
        assertTrue(titres().contains("Bonjour à tous") || !Moment.ok("Bonjour à tous", ""));
        // notifPerm answers ask before the permission, "1" once it is granted and enabled, and "0"
        // when notifications are turned off. Asking after the grant answers the page at once with
        // notifPerm(true) instead of starting a request.
        assertEquals("ask", appel("notifPerm", ""));
        appel("notifPermAsk", "");
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("1", appel("notifPerm", ""));
        appel("notifPermAsk", "");
        assertEquals("window.RB&&RB.notifPerm&&RB.notifPerm(true)", script());
        shadowOf(nm()).setNotificationsEnabled(false);
        assertEquals("0", appel("notifPerm", ""));
    }

    /**
     * Copies the packaged resources into a new zip and adds assets/bruit.bin holding bruit random
     * bytes. Seeding Random with bruit makes the same size always produce the same noise bytes.
     */
    static byte[] apk(int bruit) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream("target/resources.ap_")); ZipOutputStream z = new ZipOutputStream(o)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) { z.putNextEntry(new ZipEntry(e.getName())); in.transferTo(z); }
            byte[] b = new byte[bruit];
            new Random(bruit).nextBytes(b);
            z.putNextEntry(new ZipEntry("assets/bruit.bin"));
            z.write(b);
        }
        return o.toByteArray();
    }

    /**
     * Asks majInstaller for a Drive download with this id and cle "apk", then returns the last
     * majEtat script.
     */
    String maj(String id) throws Exception {
        appel("majInstaller", "{\"url\":\"https://drive.usercontent.google.com/download?id=" + id + "\",\"cle\":\"apk\"}");
        return script();
    }

    @Test public void selfUpdateDownloadsChecksAndStopsAtThePinnedCertificate() throws Exception {
        // The same bytes are served both under "apk" and as the download, and version 2 is newer,
        // yet the check ends at signature and deletes the file. A different archive gives
        // empreinte, an id containing a quote and angle brackets is refused as lien, and version 1
        // gives version.
        byte[] f = apk(Stubs.PETIT * 2);
        Stubs.apks.put("apk", f);
        Stubs.drive.put("maj", f);
        Stubs.drive.put("autre", apk(1000));
        Stubs.version.set(2);
        assertEquals("window.RB&&RB.majEtat&&RB.majEtat(\"erreur\",0,\"signature\")", maj("maj"));
        assertFalse(Maj.fichier(app).exists());
        assertTrue(maj("autre").endsWith("\"empreinte\")"));
        assertTrue(maj("maj\"><").endsWith("\"lien\")"));
        Stubs.version.set(1);
        assertTrue(maj("maj").endsWith("\"version\")"));
    }

    @Test public void installerSessionAndItsStatuses() throws Exception {
        // Without permission to install unknown apps, installer opens that setting. Once
        // permission is granted, reprise opens exactly one installer session on a thread that
        // Launch.attendre waits for.
        Files.write(Maj.fichier(app).toPath(), apk(10));
        Maj.installer(app);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Set<Thread> avant = new HashSet<>(Thread.getAllStackTraces().keySet());
        Maj.reprise(app);
        Launch.attendre(avant);
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Each failure status maps to the word the page receives through majEtat. An unknown code
        // such as 42 becomes "install-" followed by the code. After these statuses, majInstallee
        // is false.
        String[][] cas = {{"" + PackageInstaller.STATUS_FAILURE_ABORTED, "annule"}, {"" + PackageInstaller.STATUS_FAILURE_CONFLICT, "signature"},
                {"" + PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "signature"}, {"" + PackageInstaller.STATUS_FAILURE_STORAGE, "espace"},
                {"" + PackageInstaller.STATUS_FAILURE_BLOCKED, "bloquee"}, {"42", "install-42"}};
        for (String[] c : cas) {
            new MajReceiver().onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, Integer.parseInt(c[0])));
            idle();
            assertTrue(script(), script().endsWith("\"" + c[1] + "\")"));
        }
        assertFalse(app.getSharedPreferences("rb", 0).getBoolean("majInstallee", true));
        // Pending user action starts the confirmation intent carried in EXTRA_INTENT. Success
        // reports termine at 100 and deletes the downloaded file.
        new MajReceiver().onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).getNextStartedActivity().getAction());
        new MajReceiver().onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        idle();
        assertTrue(script().contains("\"termine\",100"));
        assertFalse(Maj.fichier(app).exists());
    }

    String ia(String cle) throws Exception {
        // gem: keys get a contents/parts body and other keys a messages list. The reply arrives
        // later through iaRep, tagged with the request id q1.
        JSONObject b = cle.startsWith("gem:") ? new JSONObject().put("contents", new org.json.JSONArray().put(new JSONObject().put("parts", new org.json.JSONArray().put(new JSONObject().put("text", "Salut")))))
                : new JSONObject().put("messages", new org.json.JSONArray().put(new JSONObject().put("role", "user").put("content", "Salut")));
        assertEquals("1", appel("ia", new JSONObject().put("i", "q1").put("k", cle).put("b", b.toString()).toString()));
        String s = script();
        assertTrue(s, s.startsWith("window.RB&&RB.iaRep&&RB.iaRep(\"q1\","));
        return s;
    }

    @Test public void aiRequestGoesToTheProviderOfTheKey() throws Exception {
        // The reply shape follows the key prefix: hf_ gives a chat completion, cla: a message
        // object, and gem:model|key candidates. An empty key gets status 401, and the model name
        // AB gets status 0 with an empty body. A request with no b is refused synchronously with
        // "0".
        String r = ia("hf_cle"); assertTrue(r, r.contains("\"200|{\\\"object\\\":\\\"chat.completion\\\""));
        assertTrue(ia("hf_cle").contains("Salut"));
        assertTrue(ia("cla:cle").contains("\\\"type\\\":\\\"message\\\""));
        assertTrue(ia("gem:gemini-2.0-flash|cle").contains("candidates"));
        assertTrue(ia("gem:gemini-2.0-flash|cle").contains("Salut"));
        assertTrue(ia("").contains("\"401|"));
        assertTrue(ia("gem:AB|cle").endsWith(",\"0|\")"));
        assertEquals("0", appel("ia", "{\"i\":\"q2\",\"k\":\"x\"}"));
    }

    @Test public void playlistResolvesToTheHttpsStream() {
        // The playlist PL resolves to its HTTPS stream URL, and an unknown station path resolves
        // to null.
        assertEquals("https://api.radioking.io/radio/930386/stream", WakeService.resolve(WakeService.PL));
        assertNull(WakeService.resolve("https://api.radioking.io/radio/absente/listen.m3u"));
    }
}
