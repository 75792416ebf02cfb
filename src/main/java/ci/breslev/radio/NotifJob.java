package ci.breslev.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// Travail périodique (JobScheduler) qui lit les notifications dans Firestore :
// la file propre à l’appareil (affichée puis supprimée) et les annonces publiques
// filtrées par catégorie. La date de la dernière annonce lue est mémorisée
// (SharedPreferences "rbn") et borne la lecture suivante.
public class NotifJob extends JobService {

    static final int ID = 37;
    static final String P = "rbn";

    // Applique et mémorise la configuration reçue de la page. “t” = départ de la lecture des annonces.
    static void configurer(Context c, String json) {
        try {
            JSONObject o = new JSONObject(json);
            SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
            // Taking the larger of the page's start time and the stored one keeps the bound from
            // moving back, so already-read announcements are not fetched again.
            long t = Math.max(o.optLong("t", 0), p.getLong("t", 0));
            p.edit()
                    .putString("d", o.optString("d", ""))
                    // cats/membre sont enregistrés même vides.
                    .putString("cats", o.optJSONArray("cats") == null ? "[]" : o.optJSONArray("cats").toString())
                    .putString("cle", o.optString("cle", ""))
                    .putString("projet", o.optString("projet", ""))
                    .putBoolean("membre", o.optBoolean("membre", false))
                    .putLong("t", t)
                    .apply();
            // Langue choisie dans la radio : sert à choisir la bonne version de l’annonce.
            c.getSharedPreferences("rb", Context.MODE_PRIVATE).edit().putString("lang", o.optString("lang", "fr")).apply();
            planifier(c);
        } catch (Exception e) {
            // configuration invalide : ignorée
        }
    }

    // Planifie le travail périodique si la configuration est complète, l’annule sinon.
    static void planifier(Context c) {
        try {
            JobScheduler s = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
            // Same completeness rule as in verifier; keep the two in step.
            boolean complet = p.getString("d", "").length() >= 24
                    && p.getString("projet", "").length() > 0;
            if (!complet) {
                s.cancel(ID);
                return;
            }
            // Déjà planifié : rien à faire.
            for (JobInfo e : s.getAllPendingJobs()) if (e.getId() == ID) return;
            JobInfo.Builder b = new JobInfo.Builder(ID, new ComponentName(c, NotifJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true);
            // Fifteen minutes is the platform's shortest period; from API 24 the job may run
            // anywhere in the last five minutes of each period.
            if (Build.VERSION.SDK_INT >= 24) b.setPeriodic(15 * 60 * 1000L, 5 * 60 * 1000L);
            else b.setPeriodic(15 * 60 * 1000L);
            s.schedule(b.build());
        } catch (Exception e) {
            // ordonnanceur système indisponible
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // onStartJob runs on the main thread, so the network work goes to a worker thread;
        // returning true keeps the job open until jobFinished.
        new Thread(new Runnable() {
            public void run() {
                try {
                    verifier(NotifJob.this);
                } catch (Exception e) {
                    // réseau/serveur indisponible : nouvel essai au prochain passage périodique.
                }
                // false asks for no backoff retry; the periodic schedule brings the next attempt.
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks the system to run the interrupted job again under its backoff policy.
        return true; // replanifier
    }

    // ---- traitement ----
    static String iso(long ms) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Example:
        // iso(0) gives "1970-01-01T00:00:00.000Z".
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static long lireT(String s) {
        try {
            // Firestore peut renvoyer des microsecondes; SimpleDateFormat accepte les
            // millisecondes. On ne garde donc que trois décimales, arrondies au-dessus quand le
            // reste n'est pas nul : la borne ne tombe pas sous l'heure du document, qui serait relu.
            long reste = s.matches(".*\\.\\d{3}\\d*[1-9]\\d*Z$") ? 1 : 0;
            s = s.replaceAll("(\\.\\d{3})\\d*Z$", "$1Z");
            // Example: "…:05Z" becomes "…:05.000Z".
            if (!s.contains(".")) s = s.replace("Z", ".000Z");
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime() + reste;
        } catch (Exception e) {
            // Zero never exceeds a positive bound, so an unreadable time leaves the bound
            // unchanged.
            return 0;
        }
    }

    static String http(String méthode, String url, String corps) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(méthode);
        c.setConnectTimeout(20000);
        c.setReadTimeout(20000);
        c.setUseCaches(false);
        if (corps != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream o = c.getOutputStream();
            o.write(corps.getBytes("UTF-8"));
            o.close();
        }
        int code = c.getResponseCode();
        // Any status outside 2xx throws, and the error body is not read; callers treat it as a
        // failed request.
        if (code < 200 || code >= 300) {
            c.disconnect();
            throw new Exception("http " + code);
        }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        try {
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        } finally {
            // A failed read releases the stream and the connection too.
            in.close();
            c.disconnect();
        }
        return out.toString("UTF-8");
    }

    static JSONObject filtre(String op, String iso) throws Exception {
        return new JSONObject().put("fieldFilter", new JSONObject()
                .put("field", new JSONObject().put("fieldPath", "t"))
                .put("op", op)
                .put("value", new JSONObject().put("timestampValue", iso)));
    }

    // Documents « notifs » sous docs dont t est dans ]de, à], par t croissant, 10 au plus.
    static JSONArray requete(String docs, String clé, long de, long à) throws Exception {
        JSONObject q = new JSONObject()
                .put("from", new JSONArray().put(new JSONObject().put("collectionId", "notifs")))
                .put("orderBy", new JSONArray().put(new JSONObject()
                        .put("field", new JSONObject().put("fieldPath", "t"))
                        .put("direction", "ASCENDING")))
                .put("limit", 10)
                .put("where", new JSONObject().put("compositeFilter", new JSONObject()
                        .put("op", "AND")
                        .put("filters", new JSONArray()
                                .put(filtre("GREATER_THAN", iso(de)))
                                .put(filtre("LESS_THAN_OR_EQUAL", iso(à))))));
        // The reply is an array with one entry per result; an entry may have no "document", hence
        // the null checks by the callers.
        return new JSONArray(http("POST", docs + ":runQuery?key=" + clé,
                new JSONObject().put("structuredQuery", q).toString()));
    }

    /**
     * A field holds either plain text or a map by language; an empty result means neither form was
     * found.
     */
    static String texte(JSONObject fields, String nom, String lang) {
        JSONObject v = fields.optJSONObject(nom);
        if (v == null) return "";
        if (v.has("stringValue")) return v.optString("stringValue", ""); // texte simple
        JSONObject m = v.optJSONObject("mapValue");
        if (m == null) return "";
        JSONObject mf = m.optJSONObject("fields");
        if (mf == null) return "";
        JSONObject t = mf.optJSONObject(lang); // la version de la langue de la page…
        if (t == null || t.optString("stringValue", "").length() == 0) t = mf.optJSONObject("fr"); // …ou le français
        return t == null ? "" : t.optString("stringValue", "");
    }

    static void verifier(Context ctx) throws Exception {
        SharedPreferences p = ctx.getSharedPreferences(P, Context.MODE_PRIVATE);
        String d = p.getString("d", "");
        String clé = p.getString("cle", "");
        String projet = p.getString("projet", "");
        if (d.length() < 24 || projet.length() == 0) return; // pas configuré
        // Returning before any read means the queue is not deleted and the bound does not move
        // while notifications are off, so those messages are still fetched later.
        if (Build.VERSION.SDK_INT >= 24
                && !((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .areNotificationsEnabled()) return; // notifications fermées: ni lecture ni notification
        String lang = Txt.lang(ctx); // langue actuelle de la radio

        String docs = "https://firestore.googleapis.com/v1/projects/" + projet + "/databases/(default)/documents";
        JSONArray cats = new JSONArray(p.getString("cats", "[]"));

        // 1) la FILE de cet appareil (30 derniers jours) : on affiche puis on SUPPRIME.
        long maintenant = System.currentTimeMillis();
        // Read before the queue step; the queue never changes the stored bound.
        long dernier = p.getLong("t", 0);
        try {
            // 30L forces long arithmetic: 30 × 24 × 3,600,000 = 2,592,000,000, above the int
            // maximum of 2,147,483,647. Queue documents older than 30 days are never fetched.
            JSONArray lus = requete(docs + "/appareils/" + d, clé,
                    maintenant - 30L * 24 * 3600000, maintenant);
            for (int i = 0; i < lus.length(); i++) {
                JSONObject doc = lus.getJSONObject(i).optJSONObject("document");
                if (doc == null) continue;
                JSONObject f = doc.optJSONObject("fields");
                if (f == null) continue;
                String nomDoc = doc.optString("name", "");
                // The ID comes from the document name, so showing the same document again replaces
                // its earlier notification.
                afficher(ctx, nomDoc.hashCode(), texte(f, "titre", lang), texte(f, "texte", lang));
                // un échec de suppression n’annule pas l’affichage déjà fait.
                try { http("DELETE", "https://firestore.googleapis.com/v1/" + doc.optString("name")
                        + "?key=" + clé, null); } catch (Exception ignore) {}
            }
        } catch (Exception e) {
            // file inaccessible : les annonces sont lues malgré tout
        }

        // 2) les ANNONCES publiques postérieures à la dernière lue.
        if (cats.length() == 0 || dernier <= 0) return;
        // Reached only with at least one category and a positive bound, and the bound is only ever
        // set by configurer.
        JSONArray lus = requete(docs, clé, dernier, maintenant);
        for (int i = 0; i < lus.length(); i++) {
            JSONObject doc = lus.getJSONObject(i).optJSONObject("document");
            if (doc == null) continue;
            JSONObject f = doc.optJSONObject("fields");
            if (f == null) continue;
            long t = lireT(f.optJSONObject("t") == null ? "" : f.optJSONObject("t").optString("timestampValue", ""));
            // The bound advances for every document returned, including rejected ones, so a
            // rejected announcement is not fetched again.
            if (t > dernier) dernier = t;
            String cat = f.optJSONObject("cat") == null ? "" : f.optJSONObject("cat").optString("stringValue", "");
            boolean ok = false;
            for (int k = 0; k < cats.length(); k++) if (cat.equals(cats.optString(k))) ok = true;
            // les informations sont réservées aux membres.
            if ("infos".equals(cat) && !p.getBoolean("membre", false)) ok = false;
            // Plateforme : vide, « toutes » ou « android » seulement.
            String portée = f.optJSONObject("public") == null ? "" : f.optJSONObject("public").optString("stringValue", "");
            String plateforme = f.optJSONObject("plateforme") == null ? "" : f.optJSONObject("plateforme").optString("stringValue", "");
            if ("membres".equals(portée) && !p.getBoolean("membre", false)) ok = false;
            if (plateforme.length() > 0 && !"toutes".equals(plateforme) && !"android".equals(plateforme)) ok = false;
            if (ok) afficher(ctx, doc.optString("name", "").hashCode(), texte(f, "titre", lang), texte(f, "texte", lang));
        }
        // Saved only after the whole loop. An exception in the request or the loop leaves the
        // bound as it was, so the batch is read and shown again.
        p.edit().putLong("t", dernier).apply();
    }

    // Montre la notification dans le canal « rb_msg ».
    static void afficher(Context ctx, int rep, String titre, String corps) {
        // Modération des alertes de la file et des annonces.
        try {
            // Only an explicit false stops the notification; anything thrown by the check is
            // ignored and the notification is still shown.
            if (!Moment.ok(titre, corps)) return;
        } catch (Throwable ignored) {}
        if (titre.length() == 0) titre = Txt.radio(ctx);
        // Title kept to 120 characters and body to 1500.
        if (titre.length() > 120) titre = titre.substring(0, 120);
        if (corps.length() > 1500) corps = corps.substring(0, 1500);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notif.channel(ctx, "rb_msg",
                Txt.t(ctx, "Messages de la radio", "Messages from the radio", "הודעות מהרדיו"), NotificationManager.IMPORTANCE_DEFAULT);
        Intent ouvrir = new Intent(ctx, MainActivity.class);
        // Every notification shares request code 3 and the same intent, so they all open the main
        // screen. The mutability flag exists only from API 23.
        PendingIntent intention = PendingIntent.getActivity(ctx, 3, ouvrir,
                (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder n = Notif.builder(ctx, "rb_msg");
        n.setContentTitle(titre)
                .setContentText(corps)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setAutoCancel(true)
                .setContentIntent(intention);
        // Texte complet si l’alerte dépasse une ligne (API 16+).
        if (Build.VERSION.SDK_INT >= 16) n.setStyle(new Notification.BigTextStyle().bigText(corps));
        // Masking keeps 0 to 16383 even for negative hashes, so IDs run from 3700 to 20083; two
        // names whose masked hashes match share an ID.
        int id = (rep & 0x3fff) + 3700; // identifiants de 3700 à 3700 + 0x3fff
        try { nm.notify(id, n.build()); } catch (Exception ignore) {}
    }
}
