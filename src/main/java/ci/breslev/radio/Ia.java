/*
 * run makes one blocking POST and always hands exactly one string back to the page when an
 * activity is current. The key prefix picks the endpoint, the auth header and its value, and the
 * Anthropic branch adds a version header. The reply is "status|body", read from the error stream
 * for failing statuses, and "0|" replaces it when anything throws.
 */
package ci.breslev.radio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Envoie une requête POST à une API d'IA : Hugging Face par défaut, « cla:CLE » pour Anthropic, « gem:modele|CLE » pour Gemini. Le code HTTP et la réponse brute sont renvoyés à la page via RB.iaRep. */
public class Ia implements Runnable {
    /**
     * requestId is echoed back unchanged so the page can match replies to requests; body is sent
     * as given.
     */
    final String requestId, apiKey, body;
    public Ia(String requestId, String apiKey, String body) { this.requestId = requestId; this.apiKey = apiKey; this.body = body; }
    @Override public void run() {
        String out;
        try {
            String url = "https://router.huggingface.co/v1/chat/completions";
            String authHdr = "Authorization";
            String authVal = "Bearer " + apiKey;
            if (apiKey.startsWith("cla:")) {
                authVal = apiKey.substring(4);
                authHdr = "x-api-key";
                url = "https://api.anthropic.com/v1/messages";
            } else if (apiKey.startsWith("gem:")) {
                // bar >= 7 requires at least three characters between "gem:" and '|', matching the
                // regex minimum; in "gem:abc|K" the bar sits at index 7.
                int bar = apiKey.indexOf('|');
                if (bar >= 7) {
                    String model = apiKey.substring(4, bar);
                    // The model name goes straight into the URL path, so only 3 to 61 lowercase
                    // letters, digits, dots or hyphens, starting with a letter or digit, are
                    // accepted; anything else throws and yields "0|".
                    if (model.matches("[a-z0-9][a-z0-9.-]{2,60}")) {
                        authVal = apiKey.substring(bar + 1);
                        authHdr = "x-goog-api-key";
                        url = "https://generativelanguage.googleapis.com/v1beta/models/" + model + ":generateContent";
                    } else throw new IllegalArgumentException();
                } else throw new IllegalArgumentException();
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty(authHdr, authVal);
            // Only the "cla:" branch sets x-api-key, so only it receives this header.
            if ("x-api-key".equals(authHdr)) conn.setRequestProperty("anthropic-version", "2023-06-01");
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            // For status 400 or above the error stream is read, so the page still gets the API's
            // error text; a null stream leaves the body empty.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (is != null) {
                byte[] tmp = new byte[8192];
                int n;
                try {
                    while ((n = is.read(tmp)) > 0) {
                        buf.write(tmp, 0, n);
                        // The check follows each write, so the buffer stops at 256 KiB plus at
                        // most one further 8 KiB chunk.
                        if (buf.size() >= 256*1024) break;
                    }
                } finally {
                    // A failed read releases the stream and the connection too.
                    is.close();
                    conn.disconnect();
                }
            }
            // The status never contains '|', so the first bar always splits it from the body, e.g.
            // "200|{...}".
            out = code + "|" + buf.toString("UTF-8");
            conn.disconnect();
        } catch (Throwable e) { out = "0|"; }
        try {
            // JSONObject.quote turns both values into JavaScript string literals; nothing is sent
            // if no activity is current or the page has no RB.iaRep.
            MainActivity m = MainActivity.cur; if (m != null) m.js("window.RB&&RB.iaRep&&RB.iaRep("+JSONObject.quote(requestId)+","+JSONObject.quote(out)+")");
        } catch (Throwable ignored) {}
    }
}
