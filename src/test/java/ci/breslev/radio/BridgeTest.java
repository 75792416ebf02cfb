/*
 * Exercises the rest of the JavaScript bridge against a freshly launched MainActivity. Each test
 * calls bridge methods through appel, then checks what Robolectric recorded: started intents, the
 * last evaluated script, preferences, views and system services. activite removes the next started
 * activity from the queue, so a null from it proves that nothing started since the last read. One
 * nested shadow supplies FileChooserParams.parseResult for the photo-picker test. The last test
 * calls every annotated bridge method with a body that lacks the key and requires each one to do
 * nothing.
 */
package ci.breslev.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// Le reste du pont : langue, thème, liens, partage, volume, appareil, retour, intents de confiance, remise à zéro.
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends Appli {
    @Before public void avant() { lancer(new Intent(app, MainActivity.class)); }

    /**
     * Each call removes the intent from Robolectric's queue, so two checks in a row see two
     * different activities.
     */
    Intent activite() { return shadowOf(app).getNextStartedActivity(); }

    /**
     * Sharing wraps the send intent in a chooser; this unwraps it from EXTRA_INTENT.
     */
    static Intent choisi(Intent chooser) { return chooser.getParcelableExtra(Intent.EXTRA_INTENT); }

    @Test public void languageAndThemeApplyNowAndAtNextLaunch() throws Exception {
        appel("lang", "he");
        assertEquals("רדיו ברסלב חוף השנהב", Txt.radio(app));
        // "he" changes the label text at once. An unsupported code such as "de" is ignored, and
        // the language stays "he".
        appel("lang", "de");
        assertEquals("he", Txt.lang(app));
        // The light theme colors the root view now and is kept for the next launch, as the second
        // lancer shows. An unknown name such as "autre" gives 0xff120d1e.
        appel("theme", "light");
        assertEquals(0xfffbf3e9, ((ColorDrawable) a.root.getBackground()).getColor());
        assertEquals(0xfffbf3e9, ((ColorDrawable) lancer(new Intent(app, MainActivity.class)).root.getBackground()).getColor());
        appel("theme", "autre");
        assertEquals(0xff120d1e, ((ColorDrawable) a.root.getBackground()).getColor());
    }

    @Test public void linksGoThroughTheSchemeList() throws Exception {
        // Web links open outside the app with the BROWSABLE category. A tel: link opens without
        // that category, and a javascript: link starts nothing and shows a toast instead.
        appel("openExternal", "https://example.org/x");
        Intent i = activite();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        appel("openExternal", "tel:0102030405");
        assertFalse(activite().hasCategory(Intent.CATEGORY_BROWSABLE));
        appel("openExternal", "javascript:alert(1)");
        assertNull(activite());
        assertEquals("Lien non pris en charge.", ShadowToast.getTextOfLatestToast());
        // For main-frame requests, the WebView client hands other sites to an external view intent
        // and returns true. It keeps the app's own asset host inside the WebView. A subframe load
        // returns false and starts nothing.
        assertTrue(shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, Launch.requete("https://example.org/", true)));
        assertEquals("https://example.org/", activite().getDataString());
        assertFalse(shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, Launch.requete("https://appassets.station.example/a.html", true)));
        assertFalse(shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, Launch.requete("https://example.org/cadre", false)));
        assertNull(activite());
        appel("ouvrirSon", "");
        assertEquals(Settings.ACTION_SOUND_SETTINGS, activite().getAction());
        appel("ouvrirPlay", "");
        assertEquals("market://details?id=ci.breslev.radio", activite().getDataString());
    }

    @Test public void sharingMailAndLogin() throws Exception {
        // Text that lacks the site link gets the link appended after a space; text that already
        // holds it is shared unchanged.
        appel("partager", "Écoutez");
        assertEquals("Écoutez https://station.example/", choisi(activite()).getStringExtra(Intent.EXTRA_TEXT));
        appel("partager", "Voir https://station.example/ ici");
        assertEquals("Voir https://station.example/ ici", choisi(activite()).getStringExtra(Intent.EXTRA_TEXT));
        // The bytes only begin like a JPEG. The provider must hand back exactly these five bytes
        // under the single name citation.jpg and refuse any other file name with
        // FileNotFoundException.
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        assertEquals("1", appel("partagerImage", Base64.encodeToString(jpeg, Base64.NO_WRAP)));
        Uri u = choisi(activite()).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://ci.breslev.radio.images/citation.jpg", u.toString());
        assertArrayEquals(jpeg, app.getContentResolver().openInputStream(u).readAllBytes());
        try { app.getContentResolver().openInputStream(Uri.parse("content://ci.breslev.radio.images/autre.jpg")); throw new AssertionError(); }
        catch (FileNotFoundException attendu) {}
        // The shown recipient gets a mailto URI with subject and body query parameters, pinned to
        // a fixed package. Another address starts nothing.
        appel("gmail", "{\"to\":\"contact@station.example\",\"sujet\":\"Bonjour\",\"corps\":\"Merci\"}");
        Intent m = activite();
        assertEquals("com.google.android.gm", m.getPackage());
        assertEquals("mailto:contact@station.example?subject=Bonjour&body=Merci", m.getDataString());
        appel("gmail", "{\"to\":\"autre@example.org\"}");
        assertNull(activite());
        // Sign-in opens in a fixed browser package for the site's own connexion page. The same
        // path on another host starts nothing.
        appel("connexion", "https://station.example/connexion.html#app");
        assertEquals("com.android.chrome", activite().getPackage());
        appel("connexion", "https://example.org/connexion.html#app");
        assertNull(activite());
        // The custom-scheme return link resolves to MainActivity. Launching with it loads the
        // profil section; receiving it while already running evaluates RB.retourConnexion instead.
        Intent retour = new Intent(Intent.ACTION_VIEW, Uri.parse("radiobreslev://retour"));
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(retour, 0).activityInfo.name);
        assertEquals("https://appassets.station.example/index.html#profil", shadowOf(lancer(retour).web).getLastLoadedUrl());
        a.onNewIntent(retour);
        idle();
        assertEquals("window.RB&&RB.retourConnexion&&RB.retourConnexion()", script());
    }

    @Test public void volumeFollowsItsRoundingRuleAndSystemChangesReachThePage() throws Exception {
        // vol answers "current,max" for stream 3 with a maximum of 15. Setting 0.5 gives 7.5
        // steps, stored as 8 as the next vol shows. A value of 2 is capped to 1.0 and 15 steps,
        // and NaN returns null.
        assertEquals(((android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(3) + ",15", appel("vol", ""));
        assertEquals("0.9375,8", appel("setVol", "0.5"));
        assertEquals("8,15", appel("vol", ""));
        assertEquals("1.0,15", appel("setVol", "2"));
        assertNull(appel("setVol", "NaN"));
        // A system change on stream 3 pushes sysVol(current,max) to the page. After setVol 0, a
        // change on stream 2 leaves the last script untouched, so other streams are not forwarded.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 3));
        idle();
        assertEquals("window.RB&&RB.sysVol&&RB.sysVol(15,15)", script());
        appel("setVol", "0");
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 2));
        idle();
        assertEquals("window.RB&&RB.sysVol&&RB.sysVol(15,15)", script());
    }

    @Test public void deviceFeatures() throws Exception {
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern gains a leading zero delay, and 900 is cut to 800. A ten-entry list and
        // 800,800,800 both leave the last pattern in place, so neither sets a new one.
        appel("vibrer", "100,200,900");
        assertArrayEquals(new long[]{0, 100, 200, 800}, shadowOf(v).getPattern());
        appel("vibrer", "1,1,1,1,1,1,1,1,1,1");
        appel("vibrer", "800,800,800");
        assertArrayEquals(new long[]{0, 100, 200, 800}, shadowOf(v).getPattern());
        // With no ANDROID_ID the answer is empty. Once an id exists, it yields 32 lowercase hex
        // characters, the same on every call.
        assertEquals("", appel("appareilId", ""));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        String id = (String) appel("appareilId", "");
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, appel("appareilId", ""));
        assertTrue(((String) appel("audioInfo", "")).contains("\"api\":35"));
        // Step state moves through four answers: absent with no sensor, refuse with a sensor but
        // no permission, attente with permission but no reading, and ok plus the counter value
        // after the first sensor event. pasDemander asks for ACTIVITY_RECOGNITION through a
        // started permission activity.
        assertEquals("absent", appel("pas", ""));
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        assertEquals("refuse", appel("pas", ""));
        appel("pasDemander", "");
        assertTrue(activite().getExtras().toString().contains(Manifest.permission.ACTIVITY_RECOGNITION));
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        assertEquals("attente", appel("pas", ""));
        // SensorEvent is built by reflection with a one-value array so that values[0] can carry
        // the step count.
        SensorEvent e = ReflectionHelpers.callConstructor(SensorEvent.class, ReflectionHelpers.ClassParameter.from(int.class, 1));
        e.values[0] = 1234;
        e.sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).sendSensorEventToListeners(e);
        assertEquals("ok:1234", appel("pas", ""));
    }

    /** Robolectric has no WebView provider; parseResult answers as the platform's does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * Returns the picked URI only for RESULT_OK with data present; otherwise it returns null,
         * so a cancelled pick would give the callback null.
         */
        @Implementation public static Uri[] parseResult(int res, Intent data) {
            return res == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Config(shadows = ShadowFileChooserParams.class)
    @Test public void photoPickerGeolocationFullScreenBackAndInsets() throws Exception {
        WebChromeClient c = shadowOf(a.web).getWebChromeClient();
        Uri[][] recu = {{}};
        assertTrue(c.onShowFileChooser(a.web, r -> recu[0] = r, null));
        Intent choix = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, choix.getAction());
        assertEquals("image/*", choix.getType());
        Uri photo = Uri.parse("content://media/external/images/1");
        a.onActivityResult(9, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, recu[0]);
        Map<String, Boolean> geo = new HashMap<>();
        // Origins other than the app's own are refused at once. The app's origin gets no answer
        // until the location permission result arrives under REQ_GEO, which then grants it.
        c.onGeolocationPermissionsShowPrompt("https://example.org", (o, ok, keep) -> geo.put(o, ok));
        assertFalse(geo.get("https://example.org"));
        c.onGeolocationPermissionsShowPrompt("https://appassets.station.example", (o, ok, keep) -> geo.put(o, ok));
        assertNull(geo.get("https://appassets.station.example"));
        a.onRequestPermissionsResult(MainActivity.REQ_GEO, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertTrue(geo.get("https://appassets.station.example"));
        // Full-screen video hides the WebView. The first retour restores it and calls the custom
        // view's hide callback.
        View video = new FrameLayout(a);
        boolean[] cache = {false};
        c.onShowCustomView(video, () -> cache[0] = true);
        assertEquals(View.GONE, a.web.getVisibility());
        a.retour();
        assertEquals(View.VISIBLE, a.web.getVisibility());
        assertTrue(cache[0]);
        // With no custom view, retour asks the page by script. An answer of "1" keeps the task in
        // front, and "0" moves it to the back.
        a.retour();
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(shadowOf(a).isTaskMovedToBack());
        a.retour();
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(shadowOf(a).isTaskMovedToBack());
        // The keyboard inset becomes the root's bottom padding in pixels. The cutout's top inset
        // reaches the page in dp: 48 px divided by the density and rounded.
        WindowInsets wi = new WindowInsets.Builder()
                .setInsetsIgnoringVisibility(WindowInsets.Type.displayCutout(), Insets.of(0, 48, 0, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        a.root.dispatchApplyWindowInsets(wi);
        assertEquals(300, a.root.getPaddingBottom());
        float d = app.getResources().getDisplayMetrics().density;
        assertEquals("window.RB&&RB.insets&&RB.insets(" + Math.round(48 / d) + ",0,0,0)", script());
    }

    @Test public void intentsActOnlyWithTheInstallKey() {
        // Launch extras count only when k equals MainActivity.ik; a wrong key leaves pendingPlay
        // false. With the right key, the end of the page load runs RB.wakePlay.
        Intent i = new Intent(app, MainActivity.class).putExtra("play", true).putExtra("stopWake", true);
        assertFalse(lancer(new Intent(i).putExtra("k", "faux")).pendingPlay);
        assertTrue(lancer(new Intent(i).putExtra("k", MainActivity.ik(app))).pendingPlay);
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, "");
        assertTrue(script().contains("RB.wakePlay()"));
        // Without the key, a new intent still opens the named section, and only openSec is
        // evaluated. With the key, wakePlay runs once the main looper idles.
        a.onNewIntent(new Intent(app, MainActivity.class).putExtra("play", true).putExtra("go", "reveil"));
        assertEquals("if(window.openSec)openSec('reveil')", script());
        a.onNewIntent(new Intent(app, MainActivity.class).putExtra("play", true).putExtra("go", "reveil").putExtra("k", MainActivity.ik(app)));
        idle();
        assertEquals("window.RB&&RB.wakePlay&&RB.wakePlay()", script());
    }

    @Test public void resetCancelsAlarmsAndJobAndClearsAllButTheInstallKey() throws Exception {
        String ik = MainActivity.ik(app);
        // These calls leave alarms for four receivers, a scheduled job and entries in both
        // preference files. reinitialiser must clear all of it except the "ik" entry, then reload
        // the start page with no section fragment.
        appel("hitbodedout", "1");
        appel("reminders", "1");
        appel("wakeSet", "{\"on\":true}");
        appel("wakeTest", "{}");
        appel("notifCfg", "{\"d\":\"0123456789abcdef0123456789abcdef\",\"projet\":\"p\"}");
        appel("reinitialiser", "");
        for (Class<?> r : new Class<?>[]{HitReceiver.class, ReminderReceiver.class, WakeReceiver.class, PriereReceiver.class}) assertNull(alarme(r));
        assertTrue(((android.app.job.JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
        assertEquals(Map.of("ik", ik), rb().getAll());
        assertTrue(app.getSharedPreferences("rbn", 0).getAll().isEmpty());
        assertEquals("https://appassets.station.example/index.html", shadowOf(a.web).getLastLoadedUrl());
    }

    @Test public void everyBridgeMethodIgnoresABodyWithoutTheKey() throws Exception {
        Map<String, ?> avant = new HashMap<>(rb().getAll());
        String script = script();
        // getMethods lists public methods only. Each one annotated @JavascriptInterface is invoked
        // directly with the same made-up prefix, not through appel and MainActivity.K.
        for (Method m : MainActivity.Bridge.class.getMethods()) {
            if (m.getAnnotation(JavascriptInterface.class) == null) continue;
            m.setAccessible(true);
            Object r = m.invoke(pont, "0".repeat(32) + "|1");
            // Accepted answers are the neutral ones: null, empty, "0", "none", or "1" from exactOk
            // alone.
            assertTrue(m.getName() + " " + r, r == null || r.equals("") || r.equals("0") || r.equals("none") || (m.getName().equals("exactOk") && r.equals("1")));
        }
        // After the looper runs, no activity or service may have started, "rb" must be unchanged,
        // no script may have been evaluated, and no notification may have been posted.
        idle();
        assertNull(activite());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(avant, rb().getAll());
        assertEquals(script, script());
        assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
    }
}
