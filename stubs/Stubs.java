// Stand-ins for the servers the app calls, which can't be had here. One HTTPS server on
// 127.0.0.1:443 answers by Host: Firestore REST (runQuery, DELETE), the update site
// (app-site.example/version.json), the Drive download host, the radio playlist host
// (api.radioking.io) and, as plain stand-ins, the three AI hosts. The code's host names reach it
// through -Djdk.net.hosts.file=stubs/hosts and its certificate through -Djavax.net.ssl.trustStore
// (both made by the build; see README). Tests fill the static stores; the start and a run alone
// read them from the folder named by -Dstubs.dir (firestore.json, version, apk.apk,
// apk_musique.apk, drive/<id>).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one local HTTPS server that answers by the request's Host header as several remote
 * services: Firestore REST query and delete, an update site, a Drive download host, a radio
 * playlist host and three AI chat hosts. The stores and the server handle are kept in JVM-wide
 * system properties through partage, so every sandbox in the JVM shares one set. start loads files
 * from stubs.dir before binding port 443. Each request passes through repondre, which reads the
 * query and body and hands them to a per-host handler that writes the whole answer with envoyer;
 * any exception there becomes a 500 whose body is the exception text.
 */
public class Stubs {
    // Robolectric loads this class once per sandbox; the server and what it holds are one per JVM.
    @SuppressWarnings("unchecked")
    static <T> T partage(String nom, T neuf) { return (T) System.getProperties().computeIfAbsent("stubs." + nom, k -> neuf); }

    // Firestore : nom complet du document -> {"name","fields","createTime","updateTime"} en JSON
    public static final Map<String, String> documents = partage("documents", new ConcurrentHashMap<>());
    // Site de mise à jour : clé ("apk", "apk_musique") -> APK servi, et la version annoncée
    public static final Map<String, byte[]> apks = partage("apks", new ConcurrentHashMap<>());
    public static final AtomicLong version = partage("version", new AtomicLong());
    // Drive : id -> fichier ; au-delà de PETIT octets sans uuid, la page de confirmation
    public static final Map<String, byte[]> drive = partage("drive", new ConcurrentHashMap<>());
    public static final int PETIT = 100 * 1024;
    static final Map<String, String> uuids = partage("uuids", new ConcurrentHashMap<>());
    static final Object[] server = partage("server", new Object[1]);

    public static void main(String[] a) throws Exception { start(); System.out.println("stubs on 127.0.0.1:443"); Thread.currentThread().join(); }

    /** Starts the server once per JVM; a port already bound means the stand-ins already run. */
    public static void start() throws Exception {
        synchronized (server) { demarrer(); }
    }

    static void demarrer() throws Exception {
        if (server[0] != null) return;
        charger(System.getProperty("stubs.dir", ""));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = "stubs-pass".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keyStore", "target/stubs-key.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s;
        try { s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0); }
        catch (BindException e) { server[0] = "ailleurs"; return; }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", Stubs::repondre);
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubs"); t.setDaemon(true); return t; }));
        s.start();
        server[0] = s;
    }

    static void charger(String dir) throws Exception {
        if (dir.isEmpty()) return;
        File d = new File(dir);
        File fs = new File(d, "firestore.json");
        if (fs.exists()) { JSONArray l = new JSONArray(new String(Files.readAllBytes(fs.toPath()), "UTF-8")); for (int i = 0; i < l.length(); i++) ajouter(l.getJSONObject(i)); }
        File v = new File(d, "version");
        if (v.exists()) version.set(Long.parseLong(new String(Files.readAllBytes(v.toPath())).trim()));
        for (String cle : new String[]{"apk", "apk_musique"}) { File f = new File(d, cle + ".apk"); if (f.exists()) apks.put(cle, Files.readAllBytes(f.toPath())); }
        File[] ids = new File(d, "drive").listFiles();
        if (ids != null) for (File f : ids) drive.put(f.getName(), Files.readAllBytes(f.toPath()));
    }

    /** Adds a document given as {"name","fields"}; the server sets its times as Firestore does. */
    public static void ajouter(JSONObject doc) throws Exception {
        String now = Instant.now().toString();
        documents.put(doc.getString("name"), new JSONObject().put("name", doc.getString("name"))
                .put("fields", doc.optJSONObject("fields") == null ? new JSONObject() : doc.getJSONObject("fields"))
                .put("createTime", now).put("updateTime", now).toString());
    }

    static void repondre(HttpExchange x) {
        try {
            String host = x.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = x.getRequestURI().getRawPath();
            Map<String, String> q = requete(x.getRequestURI().getRawQuery());
            byte[] in = lire(x.getRequestBody());
            switch (host) {
                case "firestore.googleapis.com": firestore(x, URLDecoder.decode(path, "UTF-8"), in); break;
                case "app-site.example":
                    if (!path.equals("/version.json")) { envoyer(x, 404, "text/plain", "not found"); break; }
                    JSONObject v = new JSONObject().put("version", version.get());
                    for (Map.Entry<String, byte[]> e : apks.entrySet())
                        v.put(e.getKey() + "_sha256", sha256(e.getValue())).put(e.getKey() + "_taille", e.getValue().length);
                    envoyer(x, 200, "application/json", v.toString()); break;
                case "drive.usercontent.google.com": drive(x, path, q); break;
                case "api.radioking.io":
                    // /radio/{id}/listen.m3u : première entrée = l'adresse du flux de cette radio
                    if (!path.matches("/radio/\\d+/listen\\.m3u")) { envoyer(x, 404, "text/plain", "not found"); break; }
                    String id = path.split("/")[2];
                    envoyer(x, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio " + id + "\nhttp://api.radioking.io/radio/" + id + "/stream\n"); break;
                case "router.huggingface.co": case "api.anthropic.com": case "generativelanguage.googleapis.com": ia(x, host, path, in); break;
                default: envoyer(x, 404, "text/plain", "unknown host");
            }
        } catch (Exception e) {
            try { envoyer(x, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) {}
        }
    }

    // ---- Firestore REST -----------------------------------------------------
    static final String RACINE = "/v1/projects/";

    static void firestore(HttpExchange x, String path, byte[] in) throws Exception {
        if (x.getRequestMethod().equals("DELETE") && path.startsWith("/v1/")) {
            documents.remove(path.substring(4));
            envoyer(x, 200, "application/json", "{}");
            return;
        }
        if (!x.getRequestMethod().equals("POST") || !path.startsWith(RACINE) || !path.endsWith(":runQuery")) { envoyer(x, 404, "application/json", "{}"); return; }
        String parent = path.substring(4, path.length() - ":runQuery".length());
        JSONObject sq = new JSONObject(new String(in, "UTF-8")).getJSONObject("structuredQuery");
        String coll = sq.getJSONArray("from").getJSONObject(0).getString("collectionId");
        // A where clause holding a single fieldFilter, with no compositeFilter around it, throws
        // here and ends as a 500, unlike Firestore, which accepts a lone field filter.
        JSONArray filtres = sq.optJSONObject("where") == null ? new JSONArray() : sq.getJSONObject("where").getJSONObject("compositeFilter").getJSONArray("filters");
        List<JSONObject> res = new ArrayList<>();
        for (String texte : documents.values()) {
            JSONObject d = new JSONObject(texte);
            String n = d.getString("name");
            if (!n.startsWith(parent + "/" + coll + "/") || n.substring(parent.length() + coll.length() + 2).contains("/")) continue;
            boolean ok = true;
            for (int i = 0; i < filtres.length(); i++) {
                JSONObject f = filtres.getJSONObject(i).getJSONObject("fieldFilter");
                JSONObject champ = d.getJSONObject("fields").optJSONObject(f.getJSONObject("field").getString("fieldPath"));
                // Only timestampValue fields are compared, so a filter on a string or number field
                // drops every document, unlike Firestore. An operator other than the five named
                // below, such as NOT_EQUAL, also drops the document.
                if (champ == null || !champ.has("timestampValue")) { ok = false; break; }
                int c = Instant.parse(champ.getString("timestampValue")).compareTo(Instant.parse(f.getJSONObject("value").getString("timestampValue")));
                String op = f.getString("op");
                ok &= op.equals("GREATER_THAN") ? c > 0 : op.equals("GREATER_THAN_OR_EQUAL") ? c >= 0 : op.equals("LESS_THAN") ? c < 0
                        : op.equals("LESS_THAN_OR_EQUAL") ? c <= 0 : op.equals("EQUAL") && c == 0;
            }
            if (ok) res.add(d);
        }
        JSONArray ordre = sq.optJSONArray("orderBy");
        if (ordre != null && ordre.length() > 0) {
            // Only the first orderBy entry is applied; Firestore uses any later entries to break
            // ties.
            String champ = ordre.getJSONObject(0).getJSONObject("field").getString("fieldPath");
            boolean desc = "DESCENDING".equals(ordre.getJSONObject(0).optString("direction"));
            res.sort((a, b) -> (desc ? -1 : 1) * temps(a, champ).compareTo(temps(b, champ)));
        }
        int limite = sq.optInt("limit", Integer.MAX_VALUE);
        String lu = Instant.now().toString();
        JSONArray out = new JSONArray();
        for (int i = 0; i < res.size() && i < limite; i++) out.put(new JSONObject().put("document", res.get(i)).put("readTime", lu));
        if (out.length() == 0) out.put(new JSONObject().put("readTime", lu));
        envoyer(x, 200, "application/json", out.toString());
    }

    static Instant temps(JSONObject d, String champ) {
        JSONObject f = d.optJSONObject("fields").optJSONObject(champ);
        return Instant.parse(f == null ? "1970-01-01T00:00:00Z" : f.optString("timestampValue"));
    }

    // ---- Drive ----------------------------------------------------------------
    static void drive(HttpExchange x, String path, Map<String, String> q) throws Exception {
        byte[] f = q.get("id") == null ? null : drive.get(q.get("id"));
        if (!path.equals("/download") || f == null) { envoyer(x, 404, "text/html", "<html>Not found</html>"); return; }
        if (f.length > PETIT && !uuids.computeIfAbsent(q.get("id"), k -> UUID.randomUUID().toString()).equals(q.get("uuid"))) {
            envoyer(x, 200, "text/html; charset=utf-8", "<html><body><p>Google Drive can't scan this file for viruses.</p>"
                    + "<form action=\"/download\"><input type=\"hidden\" name=\"id\" value=\"" + q.get("id") + "\">"
                    + "<input type=\"hidden\" name=\"uuid\" value=\"" + uuids.get(q.get("id")) + "\"></form></body></html>");
            return;
        }
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(200, f.length);
        x.getResponseBody().write(f);
        x.close();
    }

    // ---- IA : stand-in simple, la réponse redonne le dernier message de l'utilisateur ----
    static void ia(HttpExchange x, String host, String path, byte[] in) throws Exception {
        String cle = host.equals("router.huggingface.co") ? x.getRequestHeaders().getFirst("Authorization")
                : host.equals("api.anthropic.com") ? x.getRequestHeaders().getFirst("x-api-key") : x.getRequestHeaders().getFirst("x-goog-api-key");
        boolean chemin = host.equals("router.huggingface.co") ? path.equals("/v1/chat/completions")
                : host.equals("api.anthropic.com") ? path.equals("/v1/messages") : path.matches("/v1beta/models/[^/]+:generateContent");
        if (!chemin) { envoyer(x, 404, "application/json", "{\"error\":\"not found\"}"); return; }
        // Any non-blank key passes, unlike the real services, which reject keys they don't
        // recognise.
        if (cle == null || cle.trim().isEmpty() || cle.trim().equals("Bearer") || (host.equals("api.anthropic.com") && x.getRequestHeaders().getFirst("anthropic-version") == null)) {
            envoyer(x, 401, "application/json", "{\"error\":\"unauthorized\"}"); return;
        }
        JSONObject b;
        try { b = new JSONObject(new String(in, "UTF-8")); } catch (Exception e) { envoyer(x, 400, "application/json", "{\"error\":\"bad json\"}"); return; }
        String dernier = "";
        if (host.equals("generativelanguage.googleapis.com")) {
            JSONArray c = b.optJSONArray("contents");
            if (c != null && c.length() > 0) { JSONArray p = c.getJSONObject(c.length() - 1).optJSONArray("parts"); if (p != null && p.length() > 0) dernier = p.getJSONObject(0).optString("text"); }
            envoyer(x, 200, "application/json", new JSONObject().put("candidates", new JSONArray().put(new JSONObject()
                    .put("content", new JSONObject().put("role", "model").put("parts", new JSONArray().put(new JSONObject().put("text", dernier)))))).toString());
            return;
        }
        JSONArray m = b.optJSONArray("messages");
        if (m != null) for (int i = 0; i < m.length(); i++) {
            JSONObject o = m.getJSONObject(i);
            if (!"user".equals(o.optString("role"))) continue;
            Object c = o.opt("content");
            // Only the text of the first content block is taken; later blocks in the same message
            // are ignored.
            dernier = c instanceof JSONArray ? ((JSONArray) c).getJSONObject(0).optString("text") : String.valueOf(c);
        }
        if (host.equals("api.anthropic.com"))
            envoyer(x, 200, "application/json", new JSONObject().put("type", "message").put("role", "assistant")
                    .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", dernier))).toString());
        else
            envoyer(x, 200, "application/json", new JSONObject().put("object", "chat.completion").put("choices", new JSONArray().put(new JSONObject()
                    .put("index", 0).put("message", new JSONObject().put("role", "assistant").put("content", dernier)))).toString());
    }

    // ---- outils -----------------------------------------------------------------
    static Map<String, String> requete(String raw) throws Exception {
        Map<String, String> m = new TreeMap<>();
        if (raw != null) for (String p : raw.split("&")) { int i = p.indexOf('='); if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8")); }
        return m;
    }

    static byte[] lire(InputStream in) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n);
        return o.toByteArray();
    }

    static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte v : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", v & 0xff));
        return s.toString();
    }

    static void envoyer(HttpExchange x, int code, String type, String corps) throws Exception {
        byte[] b = corps.getBytes("UTF-8");
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
