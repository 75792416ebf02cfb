/*
 * Exercises the in-app alarm clock on a fixed clock: wakeSet stores the settings and arms an
 * AlarmClock alarm through WakeReceiver, WakeReceiver computes the next ring and starts
 * WakeService, and WakeService plays the radio stream or falls back to a tone while WakeActivity
 * offers stop, snooze and listen. Each fallback leaves a reason in WakeService.detail, and the
 * radio's closed hours are checked as pure time values. The last test covers handing an alarm to
 * the phone's own clock app through phoneAlarm. setUp fixes time zone and time before the activity
 * starts, so every computed time can be compared exactly, and apres ends any WakeService left
 * ringing.
 */
package ci.breslev.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// Réveil : réglage, échéances, sonnerie et ses replis, écran du réveil, alarme de l'horloge.
// Le code de l'appli suit ici l'horloge de Robolectric (instrumentedPackages), réglée par les tests.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ci.breslev.radio")
public class WakeTest extends Appli {
    /**
     * A Monday at 10:00 UTC, the clock every test starts from, and one day in milliseconds.
     */
    static final long LUNDI_10H = Instant.parse("2026-12-14T10:00:00Z").toEpochMilli(), JOUR = 86_400_000L;
    /**
     * Stream address the service is expected to open; registered with ShadowMediaPlayer so
     * playback can succeed or stall.
     */
    static final String FLUX = "https://api.radioking.io/radio/930386/stream";

    @Before public void avant() throws Exception {
        // UTC as default zone, so times of day in the app and in these expectations agree.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(LUNDI_10H);
        // Exact alarms allowed by default; one test revokes the permission to see the fallback.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        stubs.Stubs.start();
        lancer(new Intent(app, MainActivity.class));
    }

    /**
     * A WakeService still ringing would carry over into the next test through its static state.
     */
    @After public void apres() { if (WakeService.inst != null) WakeService.inst.finish(); }

    @Test public void wakeSetStoresWithDefaultsArmsAnAlarmClockAndWakeGetReportsIt() throws Exception {
        // Out-of-range minute, days and source are replaced, stored as 390, 63 and "radio", and
        // the given playlist URL is not stored.
        String t = (String) appel("wakeSet", "{\"on\":true,\"min\":2000,\"days\":300,\"src\":\"x\",\"pl\":\"https://evil.example/listen.m3u\"}");
        assertEquals(390, rb().getInt("wakeMin", 0));
        assertEquals(63, rb().getInt("wakeDays", 0));
        assertEquals("radio", rb().getString("wakeSrc", ""));
        assertFalse(rb().contains("wakePl"));
        // 390 minutes is 06:30; from Monday 10:00 the next allowed one is Tuesday 06:30, one day
        // minus 3 h 30 later.
        assertEquals(LUNDI_10H + JOUR - 210 * 60_000L, Long.parseLong(t));
        ScheduledAlarm al = alarme(WakeReceiver.class);
        assertEquals(Long.parseLong(t), al.getTriggerAtMs());
        // The alarm is shown as an alarm clock whose tap opens the app on the "reveil" section.
        assertEquals("reveil", shadowOf(al.getAlarmClockInfo().getShowIntent()).getSavedIntent().getStringExtra("go"));
        assertEquals("{\"on\":true,\"next\":" + t + ",\"ringing\":false,\"exact\":true}", appel("wakeGet", ""));
        appel("wakeSet", "{\"on\":false}");
        assertNull(alarme(WakeReceiver.class));
        // exactOk reports the permission as "1" or "0"; on "0" it also opens the system screen
        // that asks for exact alarms.
        assertEquals("1", appel("exactOk", ""));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals("0", appel("exactOk", ""));
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test public void nextRingFollowsTheChosenDays() {
        long lundi7h = LUNDI_10H - 3 * 3600_000L;
        // Days are a bitmask with bit 0 for Sunday: all days from Monday 07:00 give Tuesday 07:00,
        // since a time equal to now is skipped.
        assertEquals(lundi7h + JOUR, WakeReceiver.next(420, 0x7F, lundi7h));
        // Bit 5 alone is Friday, four days on; bit 0 alone is Sunday, six days on.
        assertEquals(lundi7h + 4 * JOUR, WakeReceiver.next(420, 1 << 5, lundi7h - 3600_000L));
        assertEquals(lundi7h + 6 * JOUR, WakeReceiver.next(420, 1, lundi7h));
        // No days means the next occurrence on any day, here 06:00 the same Monday.
        assertEquals(lundi7h - 3600_000L, WakeReceiver.next(360, 0, lundi7h - 7200_000L));
        // A mask with only bit 7 names no weekday and yields 0.
        assertEquals(0, WakeReceiver.next(420, 0x80, lundi7h));
    }

    @Test public void alarmWithoutDaysRingsOnceAndTheOneTimeAlarmKeepsItsSource() throws Exception {
        // With no days the alarm is one-shot: ringing switches wakeOn off, and a second fire
        // starts nothing.
        appel("wakeSet", "{\"on\":true,\"min\":600,\"days\":0,\"src\":\"sonnerie\",\"ramp\":false}");
        new WakeReceiver().onReceive(app, new Intent("ci.breslev.radio.WAKE_MAIN"));
        assertFalse(rb().getBoolean("wakeOn", true));
        Intent s = shadowOf(app).getNextStartedService();
        assertEquals(WakeService.class.getName(), s.getComponent().getClassName());
        // The service is started with action "ring" and carries the source and the ramp flag from
        // the settings.
        assertEquals("ring", s.getAction());
        assertEquals("sonnerie", s.getStringExtra("src"));
        assertFalse(s.getBooleanExtra("ramp", true));
        new WakeReceiver().onReceive(app, new Intent("ci.breslev.radio.WAKE_MAIN"));
        assertNull(shadowOf(app).getNextStartedService());
        // wakeTest arms a one-time alarm about a minute ahead, and its WAKE_ONCE intent keeps its
        // own source, "radio".
        long t = Long.parseLong((String) appel("wakeTest", "{\"src\":\"radio\",\"ramp\":true}"));
        assertEquals(LUNDI_10H + 60_000, t, 1000);
        assertEquals(t, alarme(WakeReceiver.class).getTriggerAtMs());
        new WakeReceiver().onReceive(app, new Intent("ci.breslev.radio.WAKE_ONCE"));
        assertEquals("radio", shadowOf(app).getNextStartedService().getStringExtra("src"));
    }

    WakeService sonner(String src) throws Exception {
        // The set of threads alive before the ring is handed to Launch.attendre after the start.
        java.util.Set<Thread> avant = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
        WakeService s = Robolectric.buildService(WakeService.class, new Intent().setAction("ring").putExtra("src", src)).create().startCommand(0, 1).get();
        Launch.attendre(avant);
        return s;
    }

    /**
     * Depth-first search of the view tree for a Button whose text matches exactly; null if none
     * does.
     */
    static Button bouton(View v, String texte) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(texte)) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { Button b = bouton(((ViewGroup) v).getChildAt(i), texte); if (b != null) return b; }
        return null;
    }

    @Test public void radioRingsWhenOpenAndItsScreenStopsSnoozesOrListens() throws Exception {
        // The stream is known to the shadow player with a one-hour duration and a zero preparation
        // delay, so the radio starts at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FLUX), new ShadowMediaPlayer.MediaInfo(3600_000, 0));
        WakeService s = sonner("radio");
        assertTrue(WakeService.radioMode);
        assertEquals("Radio Breslev Côte d’Ivoire, en direct.", WakeService.detail);
        assertTrue(s.player.isPlaying());
        // The page is told that the alarm rings, and the wake screen is launched.
        assertEquals("window.RB&&RB.wakeRinging&&RB.wakeRinging(true)", script());
        Intent ecran = shadowOf(app).getNextStartedActivity();
        assertEquals(WakeActivity.class.getName(), ecran.getComponent().getClassName());
        WakeActivity w = Robolectric.buildActivity(WakeActivity.class, ecran).setup().get();
        // Snooze sends a command to the service; delivering it stops the ring, arms the alarm ten
        // minutes ahead and records "radio" as the one-time source.
        bouton(w.getWindow().getDecorView(), "Encore 10 minutes").performClick();
        s.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertFalse(WakeService.ringing());
        assertEquals(LUNDI_10H + 600_000, alarme(WakeReceiver.class).getTriggerAtMs(), 1000);
        assertEquals("radio", rb().getString("onceSrc", ""));

        s = sonner("radio");
        w = Robolectric.buildActivity(WakeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Stop sends a "stop" command; wakeStop from the page also ends the ring and closes the
        // wake screen.
        bouton(w.getWindow().getDecorView(), "Arrêter").performClick();
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
        appel("wakeStop", "");
        assertFalse(WakeService.ringing());
        assertTrue(w.isFinishing());

        s = sonner("radio");
        w = Robolectric.buildActivity(WakeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        w.listen.performClick();
        Intent ecoute = shadowOf(app).getNextStartedActivity();
        // Listen opens MainActivity with extra k equal to MainActivity.ik(app).
        assertEquals(MainActivity.ik(app), ecoute.getStringExtra("k"));
        MainActivity m = lancer(ecoute);
        idle();
        assertFalse(WakeService.ringing());
        // Once the page has loaded, the app asks it to call RB.wakePlay(), and the loaded address
        // ends in #live.
        shadowOf(m.web).getWebViewClient().onPageFinished(m.web, shadowOf(m.web).getLastLoadedUrl());
        assertTrue(script().contains("RB.wakePlay()"));
        assertEquals("https://appassets.station.example/index.html#live", shadowOf(m.web).getLastLoadedUrl());
    }

    @Test public void toneReplacesTheRadioWithTheReason() throws Exception {
        sonner("sonnerie");
        assertEquals("Sonnerie d’alarme.", WakeService.detail);
        WakeService.inst.finish();
        // A playlist stored under wakePl that leads nowhere makes the radio fall back to the
        // phone's tone.
        rb().edit().putString("wakePl", "https://api.radioking.io/radio/absente/listen.m3u").commit();
        sonner("radio");
        assertEquals("La radio ne répond pas : sonnerie du téléphone.", WakeService.detail);
        WakeService.inst.finish();
        rb().edit().remove("wakePl").commit();
        // With -1 as the preparation delay the stream is still not ready after 21 s, and the
        // reason names the slowness.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FLUX), new ShadowMediaPlayer.MediaInfo(3600_000, -1));
        sonner("radio");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("La radio met trop de temps à répondre : sonnerie du téléphone.", WakeService.detail);
        WakeService.inst.finish();
        // No active network gives the no-connection reason.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sonner("radio");
        assertEquals("Pas de connexion Internet : sonnerie du téléphone.", WakeService.detail);
        WakeService.inst.finish();
        // Five days on is Saturday 10:00, inside closed hours, so the tone is used and radioMode
        // stays false.
        SystemClock.setCurrentTimeMillis(LUNDI_10H + 5 * JOUR);
        sonner("radio");
        assertFalse(WakeService.radioMode);
        assertEquals("La radio est fermée à cette heure : sonnerie du téléphone.", WakeService.detail);
    }

    @Test public void radioClosedHours() {
        // Sunday 00:00: closed at 00:45, open from 01:00.
        long dimanche = LUNDI_10H - JOUR - 10 * 3600_000L;
        assertTrue(WakeService.radioClosed(dimanche + 45 * 60_000L));
        assertFalse(WakeService.radioClosed(dimanche + 60 * 60_000L));
        // Friday: open at 11:59, closed from 12:00; still closed on Saturday at 15:00.
        assertFalse(WakeService.radioClosed(dimanche + 5 * JOUR + 719 * 60_000L));
        assertTrue(WakeService.radioClosed(dimanche + 5 * JOUR + 720 * 60_000L));
        assertTrue(WakeService.radioClosed(dimanche + 6 * JOUR + 15 * 3600_000L));
    }

    @Test public void whileThePlayerPlaysTheAlarmAddsNoStream() throws Exception {
        // With PlayService already running, the alarm opens no second stream and stops ringing
        // within 8 s.
        ServiceController<PlayService> p = Robolectric.buildService(PlayService.class).create().startCommand(0, 1);
        WakeService s = sonner("radio");
        assertEquals("La radio est déjà en cours d’écoute.", WakeService.detail);
        assertNull(s.player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertFalse(WakeService.ringing());
        p.destroy();
    }

    @Test public void phoneAlarmStartsTheClockWithValidValues() throws Exception {
        String msg = "x".repeat(70);
        // phoneAlarm answers "ok" after handing hour, minute, message and days to the clock app.
        assertEquals("ok", appel("phoneAlarm", "{\"h\":6,\"m\":5,\"msg\":\"" + msg + "\",\"days\":[2,2,9,3]}"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, i.getAction());
        assertEquals(6, i.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(5, i.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        // The 70-character message is cut to 60; the days lose the duplicate 2 and the
        // out-of-range 9.
        assertEquals(60, i.getStringExtra(AlarmClock.EXTRA_MESSAGE).length());
        assertEquals(List.of(2, 3), i.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));
        // Hour 24 or a missing minute gives "none" and starts nothing.
        assertEquals("none", appel("phoneAlarm", "{\"h\":24,\"m\":0}"));
        assertEquals("none", appel("phoneAlarm", "{\"h\":7}"));
    }
}
