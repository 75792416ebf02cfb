/*
 * Checks, under Robolectric, that launching MainActivity loads the page served from the assets,
 * that the activity's WebViewClient answers page requests with the expected status codes, and that
 * the page and the Java bridge name functions that exist on each other's side. lancer builds a
 * fully set-up activity from the launcher intent, and lire drains a response body so its HTML can
 * be inspected.
 */
package ci.breslev.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Lancement : la page servie depuis les assets, et la page face au pont.
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Base address the WebView loads; requests under it are answered from the assets by the
     * activity's WebViewClient, while other hosts are left to the WebView.
     */
    static final String SITE = "https://appassets.station.example/";

    /**
     * Starts the activity the way the home screen would, with the package's launcher intent; a
     * non-null go adds the extra that picks the section shown at load.
     */
    MainActivity lancer(String go) {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (go != null) i.putExtra("go", go);
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    /**
     * Reads the whole response stream and decodes it as UTF-8, so the test can search the served
     * HTML as text.
     */
    static String lire(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), "UTF-8");
    }

    @Test public void launcherLoadsThePageServedWithTheKey() throws Exception {
        MainActivity a = lancer(null);
        assertEquals(SITE + "index.html", shadowOf(a.web).getLastLoadedUrl());
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        // Launch.requete builds the request handed to the client; the boolean changes the outcome,
        // since the same index.html gives 200 with true and 403 with false below.
        WebResourceResponse r = c.shouldInterceptRequest(a.web, Launch.requete(SITE + "index.html", true));
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        String html = lire(r);
        // The served page must carry MainActivity.K quoted as a script string, and the placeholder
        // it replaces must be gone.
        assertTrue(html.contains("'" + MainActivity.K + "'"));
        assertFalse(html.contains("__RB_K__"));
        assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
        assertEquals(200, c.shouldInterceptRequest(a.web, Launch.requete(SITE, true)).getStatusCode());
        // A path with a ".." segment is refused with 403 even though it would resolve to
        // index.html.
        assertEquals(403, c.shouldInterceptRequest(a.web, Launch.requete(SITE + "x/../index.html", true)).getStatusCode());
        assertEquals(403, c.shouldInterceptRequest(a.web, Launch.requete(SITE + "index.html", false)).getStatusCode());
        assertEquals(404, c.shouldInterceptRequest(a.web, Launch.requete(SITE + "absent.js", false)).getStatusCode());
        // Another host gets a null response, which lets the WebView load it by itself.
        assertEquals(null, c.shouldInterceptRequest(a.web, Launch.requete("https://station.example/", false)));
    }

    @Test public void goExtraBecomesAFilteredFragment() {
        // Here the capital P, the angle brackets and the quote are all dropped, so "Profil<-x>\""
        // becomes the fragment "rofil-x".
        assertEquals(SITE + "index.html#rofil-x", shadowOf(lancer("Profil<-x>\"").web).getLastLoadedUrl());
        // When filtering leaves nothing, no "#" is appended at all.
        assertEquals(SITE + "index.html", shadowOf(lancer("<>").web).getLastLoadedUrl());
    }

    @Test public void pageAndBridgeMeet() throws Exception {
        String page = new String(Files.readAllBytes(new File("src/main/assets/index.html").toPath()), "UTF-8");
        // Matches both call forms the page uses, N('name' and RBNative.name(, capturing the method
        // name in group 1 or group 2.
        Matcher m = Pattern.compile("N\\('(\\w+)'|RBNative\\.(\\w+)\\(").matcher(page);
        int n = 0;
        while (m.find()) {
            String nom = m.group(1) != null ? m.group(1) : m.group(2);
            // getMethod throws if Bridge has no public method of that name taking one String,
            // which fails the test with that name.
            Method j = MainActivity.Bridge.class.getMethod(nom, String.class);
            assertNotNull(nom, j.getAnnotation(JavascriptInterface.class));
            n++;
        }
        // Guards against the pattern silently matching nothing, for instance after the page
        // changes its call style.
        assertTrue(n > 40);
        // In the other direction, every RB.name( written in the app's Java sources must be defined
        // in the page as RB.name=function(.
        for (File f : new File("src/main/java/ci/breslev/radio").listFiles()) {
            Matcher r = Pattern.compile("RB\\.(\\w+)\\(").matcher(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            while (r.find()) assertTrue(f.getName() + ": RB." + r.group(1), page.contains("RB." + r.group(1) + "=function("));
        }
        // The section opener and the four sections reached by the go extra or by notifications
        // must exist in the page.
        assertTrue(page.contains("function openSec(id)"));
        for (String s : new String[]{"live", "reveil", "hitbodedout", "profil"}) assertTrue(s, page.contains("<section id=\"" + s + "\">"));
    }
}
