/*
 * Downloads and installs a newer build of the running app from a link set by regler(). lancer()
 * starts a background thread that runs telechargerEtInstaller(). That method reads a JSON manifest
 * and checks the advertised version, free space and size, then streams the APK into the cache. It
 * compares the APK's SHA-256 with the manifest, and its package name, signing certificate and
 * version with the installed app, before installer() writes it into a PackageInstaller session.
 * Progress and error codes reach the page through etat(), and the static flags enCours and
 * attenteAutorisation, shared with reprise(), keep one run at a time and resume installation after
 * the system permission screen.
 */
package ci.breslev.radio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Mise a jour : telecharge l'APK (lien Drive) en tache de fond, verifie
// SHA-256 + signature + version, puis demande l'installation via
// PackageInstaller.
public class Maj {
    /**
     * Base of the manifest address; telechargerEtInstaller appends /version.json and a timestamp
     * query to it.
     */
    static final String SITE = "https://app-site.example";
    // Empreinte SHA-256 du certificat de signature de l'APK officiel.
    static final String CERT = "f0c22ca39c2d4550e84b114daa379a9994ed16de0b534c6a287c785ebaf7f417";
    static final String APK = "";
    // Lien et cle de mise a jour, valides dans regler() avant tout usage.
    static volatile String lien, cle;
    /**
     * Set by lancer() and reprise() before they start their worker thread and cleared in its
     * finally block, so a call made while a run is active returns at once.
     */
    static volatile boolean enCours = false;
    /**
     * Set when installer() has sent the user to the unknown-sources settings screen; reprise()
     * acts only while it is true, and both a granted and a refused permission clear it.
     */
    static volatile boolean attenteAutorisation = false;

    /**
     * Fixed path maj/maj.apk under the cache directory, shared by the download, installer() and
     * MajReceiver, which deletes it after a successful install; mkdirs() creates the directory
     * when it is missing.
     */
    static File fichier(Context ctx) {
        File rep = new File(ctx.getCacheDir(), "maj");
        rep.mkdirs();
        return new File(rep, "maj.apk");
    }

    /**
     * Sends a state name, a percentage and an error code to the current MainActivity's js method
     * as a call guarded by window.RB && RB.majEtat; JSONObject.quote escapes the strings, a null
     * code becomes empty, and with no current activity the update is dropped.
     */
    static void etat(String etat, int pct, String code) {
        MainActivity a = MainActivity.cur;
        if (a != null) a.js("window.RB&&RB.majEtat&&RB.majEtat(" + JSONObject.quote(etat)
            + "," + pct + "," + JSONObject.quote(code == null ? "" : code) + ")");
    }

    /**
     * Runs the whole update on a new thread with the application context so the work is not tied
     * to the calling activity, and turns any Throwable into an 'erreur' state with a short code.
     */
    static void lancer(final Context ctx) {
        if (enCours) return;
        enCours = true;
        new Thread(() -> {
            try {
                telechargerEtInstaller(ctx.getApplicationContext());
            } catch (Throwable t) {
                etat("erreur", 0, code(t));
            } finally {
                enCours = false;
            }
        }).start();
    }

    // Code d'erreur technique (jamais de detail telecharge affiche tel quel)
    static String code(Throwable t) {
        // Messages built by this class as 'rb:xxx' yield 'xxx', e.g. 'rb:espace' gives 'espace';
        // any other IOException becomes 'reseau' and everything else 'inconnu'.
        String m = t.getMessage();
        if (m != null && m.startsWith("rb:")) return m.substring(3);
        if (t instanceof IOException) return "reseau";
        return "inconnu";
    }

    /**
     * Fetches a small text body with redirects off and caching disabled; a status other than 200
     * throws rb:reseau, and the body is read in 4 KB chunks that throw once the total passes max,
     * so the manifest call accepts at most 20000 bytes.
     */
    @SuppressWarnings("deprecation")
    static String lireTexte(String u, int max) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setUseCaches(false);
        c.setInstanceFollowRedirects(false);
        if (c.getResponseCode() != 200) {
            c.disconnect();
            throw new Exception("rb:reseau");
        }
        InputStream in = c.getInputStream();
        byte[] b = new byte[4096];
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int n;
        while ((n = in.read(b)) > 0) {
            bo.write(b, 0, n);
            if (bo.size() > max) {
                in.close();
                c.disconnect();
                throw new Exception("rb:reseau");
            }
        }
        in.close();
        return bo.toString("UTF-8");
    }

    /**
     * Two lowercase hex digits per byte; x & 0xff stops negative bytes from sign-extending, so
     * byte -1 gives ff rather than a longer string.
     */
    static String hex(byte[] d) {
        StringBuilder s = new StringBuilder();
        for (byte x : d) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    /**
     * Hashes the file in 64 KB chunks so the APK is never held whole in memory; the lowercase hex
     * output has the same form as the manifest value it is compared with.
     */
    static String sha256(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(f);
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) md.update(b, 0, n);
        in.close();
        return hex(md.digest());
    }

    // Empreinte SHA-256 du dernier certificat de signature du paquet
    static String certDe(PackageInfo pi) throws Exception {
        // From API 28 signingInfo is read: the current signers when there are several, otherwise
        // the rotation history, whose last entry is the current certificate; older versions use
        // the signatures array. The last element is hashed, and an empty string is returned when
        // none is found, which the caller rejects.
        Signature[] sgs;
        if (Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null) {
            sgs = pi.signingInfo.hasMultipleSigners()
                ? pi.signingInfo.getApkContentsSigners()
                : pi.signingInfo.getSigningCertificateHistory();
        } else {
            sgs = pi.signatures;
        }
        if (sgs == null || sgs.length == 0) return "";
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return hex(md.digest(sgs[sgs.length - 1].toByteArray()));
    }

    /**
     * getLongVersionCode from API 28 also carries the major version bits; older versions only have
     * the int versionCode.
     */
    static long versionDe(PackageInfo pi) {
        return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
    }

    static void telechargerEtInstaller(final Context ctx) throws Exception {
        etat("telechargement", 0, null);
        // The timestamp makes each manifest request unique, so an intermediate cache cannot return
        // an older copy.
        JSONObject v = new JSONObject(lireTexte(SITE + "/version.json?t="
            + System.currentTimeMillis(), 20000));
        // Keys follow cle: 'apk_sha256' and 'apk_taille' by default, or the 'apk_musique_' pair; a
        // missing hash reads as an empty string and fails the 64-hex-digit check.
        String sha = v.optString(cleSha(), "").toLowerCase(Locale.ROOT);
        long taille = v.optLong(cleTaille(), 0);
        if (!sha.matches("[0-9a-f]{64}")) throw new Exception("rb:empreinte");
        PackageManager pm = ctx.getPackageManager();
        // The same flag is used for the installed package and for the downloaded archive, so
        // certDe reads the same kind of signing data from both.
        int f = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo actuel = pm.getPackageInfo(ctx.getPackageName(), f);
        // The run stops unless the manifest version is strictly greater than the installed one; a
        // missing version reads as 0.
        if (v.optLong("version", 0) <= versionDe(actuel))
            throw new Exception("rb:version");

        // The free-space test below needs twice the larger of the advertised size and 5 MB: a 12
        // MB APK needs 24 MB free, and an unknown size needs 10 MB.
        File out = fichier(ctx);
        // Espace disque libre suffisant (APK + marge)
        if (ctx.getCacheDir().getUsableSpace() < Math.max(taille, 5L * 1024 * 1024) * 2)
            throw new Exception("rb:espace");

        // Telechargement (redirections auto ; page d'avertissement Drive gerée)
        String u = lienValide();
        // Redirects are followed here, unlike in lireTexte; a final status other than 200 throws
        // rb:reseau before apresPageDrive inspects the content type.
        @SuppressWarnings("deprecation")
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setUseCaches(false);
        c.setInstanceFollowRedirects(true);
        if (c.getResponseCode() != 200) throw new Exception("rb:reseau");
        c = apresPageDrive(c);
        // A Content-Length sent by the server replaces the manifest size for progress, and a size
        // above 1 GB is refused.
        if (c.getContentLength() > 0) taille = c.getContentLength();
        if (taille > 1024L * 1024 * 1024) throw new Exception("rb:empreinte");

        InputStream in = c.getInputStream();
        OutputStream os = new FileOutputStream(out);
        byte[] b = new byte[65536];
        long total = 0;
        // pct starts at -1, so a first chunk at 1% or more is reported; after that a report goes
        // out only when the value has risen by at least 2 or reached 100, which limits the calls
        // to the page.
        int n, pct = -1;
        try {
            while ((n = in.read(b)) > 0) {
                os.write(b, 0, n);
                total += n;
                // The running total is capped at 1 GB as well, which covers a response with no
                // length or with more bytes than announced; the partial file is removed.
                if (total > 1024L * 1024 * 1024) {
                    os.close();
                    in.close();
                    out.delete();
                    throw new Exception("rb:empreinte");
                }
                // Integer arithmetic: 3 MB of a 12 MB file gives 25; beyond the expected size the
                // value is held at 100, and with no known size it stays 0.
                int p = taille > 0 ? (int) Math.min(100, total * 100 / taille) : 0;
                if (p != pct && (p - pct >= 2 || p == 100)) {
                    etat("telechargement", p, null);
                    pct = p;
                }
            }
        } catch (IOException e) {
            // A dropped or timed-out download releases the streams and the connection, and the
            // partial file is deleted.
            os.close();
            out.delete();
            in.close();
            c.disconnect();
            throw e;
        }
        os.close();
        in.close();

        // Verification empreinte
        etat("verification", 100, null);
        // Only a file whose hash equals the manifest value goes on; a mismatch deletes it.
        if (!sha256(out).equals(sha)) {
            out.delete();
            throw new Exception("rb:empreinte");
        }
        // Verification paquet, signature (meme certificat que l'appli) et version
        PackageInfo pkg = pm.getPackageArchiveInfo(out.getAbsolutePath(), f);
        // getPackageArchiveInfo parses the APK without installing it; null means it could not be
        // read, and a package name other than this app's is refused as well.
        if (pkg == null || !ctx.getPackageName().equals(pkg.packageName)) {
            out.delete();
            throw new Exception("rb:signature");
        }
        // The new certificate must be non-empty and equal both to the installed app's certificate
        // and to the built-in CERT, so neither the running copy nor the constant decides alone.
        String certPkg = certDe(pkg), certMoi = certDe(actuel);
        if (certPkg.length() == 0 || !certPkg.equals(certMoi) || !certPkg.equals(CERT)) {
            out.delete();
            throw new Exception("rb:signature");
        }
        // The version is checked again from the APK itself, because the manifest number read
        // earlier is not tied to the downloaded file.
        if (versionDe(pkg) <= versionDe(actuel)) {
            out.delete();
            throw new Exception("rb:version");
        }

        // Reached only after every check has passed; the verified file stays at fichier(ctx),
        // where installer() and reprise() read it.
        installer(ctx);
    }

    // Session PackageInstaller ; le resultat arrive dans MajReceiver.
    // Android 12+ : demande d'installation sans action utilisateur requise.
    static void installer(final Context ctx) throws Exception {
        // Reads the APK from the fixed cache path, so reprise() can call this later without
        // downloading again; a missing file gives rb:reseau.
        File out = fichier(ctx);
        if (!out.exists()) throw new Exception("rb:reseau");
        // From API 26 the app needs the per-app unknown-sources permission; without it the
        // settings page for this package opens in a new task, the state becomes 'autorisation' and
        // no session is created.
        if (Build.VERSION.SDK_INT >= 26 && !ctx.getPackageManager().canRequestPackageInstalls()) {
            // Autorisation au cas par cas : l'ecran systeme s'ouvre, puis
            // reprise() relance l'installation au retour.
            attenteAutorisation = true;
            etat("autorisation", 100, null);
            ctx.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + ctx.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        attenteAutorisation = false;
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Binding the session to this app's package name makes the installer refuse an APK for any
        // other package.
        sp.setAppPackageName(ctx.getPackageName());
        // From API 31 the session asks to install without confirmation; if the system still asks,
        // MajReceiver receives STATUS_PENDING_USER_ACTION.
        if (Build.VERSION.SDK_INT >= 31) {
            sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        PackageInstaller.Session s = pi.openSession(pi.createSession(sp));
        try {
            // The whole file goes into the session under one entry name with its exact length, and
            // fsync flushes it before the stream is closed and the session committed.
            OutputStream os = s.openWrite("radio.apk", 0, out.length());
            InputStream is = new FileInputStream(out);
            byte[] b = new byte[65536];
            int n;
            while ((n = is.read(b)) > 0) os.write(b, 0, n);
            is.close();
            s.fsync(os);
            os.close();
            Intent cb = new Intent(ctx, MajReceiver.class).setAction("ci.breslev.radio.MAJ");
            // FLAG_MUTABLE from API 31 lets the installer add its status extras to the broadcast;
            // request code 4100 with FLAG_UPDATE_CURRENT reuses one PendingIntent across attempts.
            int fl = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pending = PendingIntent.getBroadcast(ctx, 4100, cb, fl);
            // The preference is set to true before commit, and MajReceiver sets it back to false
            // when the install fails.
            ctx.getSharedPreferences("rb", Context.MODE_PRIVATE).edit().putBoolean("majInstallee", true).apply();
            etat("installation", 100, null);
            s.commit(pending.getIntentSender());
        } finally {
            // Releases the local session handle whether or not commit was reached; after commit
            // the installation continues in the system.
            s.close();
        }
    }

    // Retour de l'ecran d'autorisation systeme : si l'autorisation vient d'etre
    // donnee, relancer l'installation (restee en attente au premier appel).
    static void reprise(final Context ctx) {
        // Acts only after installer() has asked for the permission and while no worker is running.
        if (!attenteAutorisation || enCours) return;
        if (Build.VERSION.SDK_INT >= 26 && !ctx.getPackageManager().canRequestPackageInstalls()) {
            // Autorisation refusee
            etat("erreur", 0, "autorisation");
            attenteAutorisation = false;
            return;
        }
        // Permission granted: installer() runs again on a new thread under the same enCours guard
        // as lancer(), using the file already downloaded and checked.
        enCours = true;
        new Thread(() -> {
            try {
                installer(ctx.getApplicationContext());
            } catch (Throwable t) {
                etat("erreur", 0, code(t));
            } finally {
                enCours = false;
            }
        }).start();
    }

    // Google Drive : au-dela d'un contenu moyen, le lien direct repond par une
    // page d'avertissement HTML avec un uuid de confirmation ; refaire la
    // requete avec ce jeton renvoie le contenu reel. Invisible pour l'auditeur.
    @SuppressWarnings("deprecation")
    static HttpURLConnection apresPageDrive(HttpURLConnection c) throws Exception {
        // A response that is not HTML is returned unchanged as the file itself.
        String t = c.getContentType();
        if (t == null || !t.contains("text/html")) return c;
        InputStream in = c.getInputStream();
        byte[] bb = new byte[4096];
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int nn;
        // Lecture limitee a environ 400 Ko de page
        while ((nn = in.read(bb)) > 0) {
            bo.write(bb, 0, nn);
            if (bo.size() > 400 * 1024) break;
        }
        in.close();
        // Only the token from this page is needed, so the first connection is closed before the
        // second request.
        c.disconnect();
        String html = bo.toString("UTF-8");
        Matcher m = Pattern
            .compile("name=\"uuid\" value=\"([A-Za-z0-9_\\-]{8,80})\"").matcher(html);
        if (!m.find()) throw new Exception("rb:drive");
        // The second request reuses the validated link with the token as an extra query parameter;
        // another HTML answer means the page was not passed and also gives rb:drive.
        String u2 = lienValide() + "&uuid=" + m.group(1);
        HttpURLConnection c2 = (HttpURLConnection) new URL(u2).openConnection();
        c2.setConnectTimeout(15000);
        c2.setReadTimeout(30000);
        c2.setUseCaches(false);
        c2.setInstanceFollowRedirects(true);
        if (c2.getResponseCode() != 200) throw new Exception("rb:reseau");
        String t2 = c2.getContentType();
        if (t2 != null && t2.contains("text/html")) {
            c2.disconnect();
            throw new Exception("rb:drive");
        }
        return c2;
    }

    /**
     * cle is volatile and is read once into a local so the null test and the return use the same
     * value; before regler() runs it is null and the base is 'apk'.
     */
    static String cleBase() {
        String cle = Maj.cle;
        return cle == null ? "apk" : cle;
    }

    static String cleSha() {
        return cleBase() + "_sha256";
    }

    static String cleTaille() {
        return cleBase() + "_taille";
    }

    // Lien de telechargement regle par regler() ; refuse s'il est vide.
    static String lienValide() throws Exception {
        // Read once into a local for the same reason; an unset or empty link gives rb:lien, which
        // telechargerEtInstaller meets only after the manifest and free-space checks.
        String lien = Maj.lien;
        if (lien == null || lien.length() == 0) throw new Exception("rb:lien");
        return lien;
    }

    // Seuls les liens de telechargement direct Google Drive sont acceptes
    static void regler(String json) {
        // These defaults remain when the JSON cannot be parsed: an empty link and the 'apk' key.
        String l = "", c = "apk";
        try {
            JSONObject o = new JSONObject(json);
            l = o.optString("url", "");
            c = o.optString("cle", "apk");
        } catch (Exception ignored) {
        }
        // The link must start with the fixed download prefix, be at most 600 characters and
        // contain only letters, digits and a few URL punctuation marks, so spaces, quotes and
        // fragments are refused; a refused link is cleared and later downloads stop at rb:lien.
        boolean okLien = l.startsWith("https://drive.usercontent.google.com/download?id=")
            && l.length() <= 600 && l.matches("[A-Za-z0-9_\\-.:/?=&%]+");
        lien = okLien ? l : "";
        // Any value other than 'apk_musique' falls back to 'apk', so only two sets of manifest
        // keys can be used.
        cle = "apk_musique".equals(c) ? "apk_musique" : "apk";
    }
}
