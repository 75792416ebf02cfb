/*
 * Checks the three kinds of reminder the app schedules with AlarmManager, each posted by its
 * receiver under its own notification id, and the BootReceiver that arms them again. Settings are
 * written through bridge calls, after which the test reads the alarm that was armed, calls the
 * receiver's onReceive directly as if the alarm had fired, and inspects the notification or the
 * next alarm. Turning a reminder off must both drop its alarm and stop its receiver from posting.
 * aujourdhui gives the expected trigger time, and toutAnnuler clears every alarm so BootReceiver
 * must rebuild them.
 */
package ci.breslev.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Rappels : Hitbodedout, émissions, prières, et leur réarmement au démarrage.
@RunWith(RobolectricTestRunner.class)
public class RappelTest extends Appli {
    /**
     * Each test first launches MainActivity, the host of the bridge calls.
     */
    @Before public void avant() { lancer(new Intent(app, MainActivity.class)); }

    /**
     * Next occurrence of a minute of the day in local time: today if it is still ahead, otherwise
     * tomorrow. For 1350 that is 22:30.
     */
    static long aujourdhui(int min) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, min / 60); c.set(Calendar.MINUTE, min % 60); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        // Equal to now also moves to tomorrow, so the result is always strictly in the future.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    @Test public void hitbodedoutArmsNotifiesAndStops() throws Exception {
        // The time is set before the reminder is switched on, so arming uses 1350 (22:30).
        appel("hitTime", "1350");
        appel("hitbodedout", "1");
        assertTrue(rb().getBoolean("hit", false));
        assertEquals(aujourdhui(1350), alarme(HitReceiver.class).getTriggerAtMs());
        // An empty intent is enough; the receiver reads its settings from preferences, not from
        // the intent.
        new HitReceiver().onReceive(app, new Intent());
        Notification n = notif(21);
        assertEquals("Hitbodedout : ton rendez-vous spirituel", titre(n));
        // Tapping the notification opens the app with go=hitbodedout, the section with that id in
        // the page.
        assertEquals("hitbodedout", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("go"));
        // Time 0 changes the title to the midnight text and moves the next alarm to the next
        // 00:00.
        appel("hitTime", "0");
        new HitReceiver().onReceive(app, new Intent());
        assertEquals("Hitbodedout : il est minuit", titre(notif(21)));
        assertEquals(aujourdhui(0), alarme(HitReceiver.class).getTriggerAtMs());
        // Switching off removes the alarm, and a receiver that still fires afterwards posts
        // nothing.
        appel("hitbodedout", "0");
        assertNull(alarme(HitReceiver.class));
        nm().cancelAll();
        new HitReceiver().onReceive(app, new Intent());
        assertNull(notif(21));
        // A value other than "1" does not arm the reminder either.
        appel("hitbodedout", "2");
        assertNull(alarme(HitReceiver.class));
    }

    @Test public void showRemindersAt2020UtcSundayToThursday() throws Exception {
        // The show reminder is a daily repeating alarm at 20:20 UTC, the next such time within the
        // coming 24 hours.
        appel("reminders", "1");
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long t = alarme(ReminderReceiver.class).getTriggerAtMs();
        c.setTimeInMillis(t);
        assertEquals(20 * 60 + 20, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
        assertTrue(t > System.currentTimeMillis() && t <= System.currentTimeMillis() + 86_400_000L);
        assertEquals(AlarmManager.INTERVAL_DAY, alarme(ReminderReceiver.class).getIntervalMs());
        // le jour est celui de la réception, en UTC
        int jour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK) - 1;
        appel("lang", "en");
        new ReminderReceiver().onReceive(app, new Intent());
        // Only Sunday (0) through Thursday (4) post a notification; its text is
        // ReminderReceiver.TE for that day followed by the fixed time in English once lang is
        // "en".
        if (jour <= 4) assertEquals(ReminderReceiver.TE[jour] + " · 20:30 (Abidjan time)", texte(notif(20)));
        else assertNull(notif(20));
        // An unsupported language is ignored, so "en" stays stored.
        appel("lang", "xx");
        assertEquals("en", rb().getString("lang", ""));
        appel("reminders", "0");
        assertNull(alarme(ReminderReceiver.class));
        nm().cancelAll();
        new ReminderReceiver().onReceive(app, new Intent());
        assertNull(notif(20));
    }

    @Test public void prayersKeptWithinLimitsNotifiedWhenDueAndPurged() throws Exception {
        long now = System.currentTimeMillis();
        // Sixty-four prayers: one already past, one 17 days away, one due in 30 s with an
        // 100-character title and a 200-character text, and 61 more one hour apart.
        JSONArray l = new JSONArray().put(new JSONObject().put("t", now - 1000).put("titre", "passée"))
                .put(new JSONObject().put("t", now + 17 * 86_400_000L).put("titre", "lointaine"))
                .put(new JSONObject().put("t", now + 30_000).put("titre", "T".repeat(100)).put("texte", "x".repeat(200)));
        for (int i = 1; i <= 61; i++) l.put(new JSONObject().put("t", now + i * 3600_000L).put("titre", "p" + i));
        appel("prieres", new JSONObject().put("l", l).toString());
        JSONArray gardees = PriereReceiver.liste(app);
        // Sixty are kept, and the first of them is the one due in 30 s, with its title cut to 80
        // characters and its text to 160.
        assertEquals(60, gardees.length());
        assertEquals(80, gardees.getJSONObject(0).getString("titre").length());
        assertEquals(160, gardees.getJSONObject(0).getString("texte").length());
        // The alarm is set for the earliest kept prayer.
        assertEquals(now + 30_000, alarme(PriereReceiver.class).getTriggerAtMs());
        new PriereReceiver().onReceive(app, new Intent());
        assertEquals("T".repeat(80), titre(notif(23)));
        // Posting the due prayer removes it from the list and re-arms the alarm for the next one,
        // an hour after the start.
        assertEquals(59, PriereReceiver.liste(app).length());
        assertEquals(now + 3600_000L, alarme(PriereReceiver.class).getTriggerAtMs());
        nm().cancelAll();
        new PriereReceiver().onReceive(app, new Intent());
        assertNull(notif(23));
        // When nothing is due, the receiver posts nothing and the list keeps its 59 entries.
        assertEquals(59, PriereReceiver.liste(app).length());
    }

    /**
     * The six broadcast actions after which BootReceiver must re-arm the alarms.
     */
    static final String[] DEMARRAGES = {"android.intent.action.BOOT_COMPLETED", "android.intent.action.LOCKED_BOOT_COMPLETED",
            "android.intent.action.MY_PACKAGE_REPLACED", "android.intent.action.TIME_SET", "android.intent.action.TIMEZONE_CHANGED",
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"};

    /**
     * Cancels all four alarms, using the same PendingIntents the receivers arm, so any alarm found
     * afterwards was set again by BootReceiver.
     */
    void toutAnnuler() {
        HitReceiver.cancel(app);
        ReminderReceiver.cancel(app);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(WakeReceiver.broadcastIntent(app, 30, "MAIN"));
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(PriereReceiver.pi(app));
    }

    /**
     * One pending prayer and a daily wake-up are stored first; with hit and rem still unset only
     * those two alarms come back.
     */
    @Test public void bootReceiverRearmsOnItsSixActionsAndShowsTheUpdateOnce() throws Exception {
        appel("prieres", new JSONObject().put("l", new JSONArray().put(new JSONObject().put("t", System.currentTimeMillis() + 3600_000L))).toString());
        appel("wakeSet", "{\"on\":true,\"min\":420,\"days\":127}");
        toutAnnuler();
        new BootReceiver().onReceive(app, new Intent(DEMARRAGES[0]));
        assertNotNull(alarme(PriereReceiver.class));
        assertNotNull(alarme(WakeReceiver.class));
        assertNull(alarme(HitReceiver.class));
        assertNull(alarme(ReminderReceiver.class));
        // With hit and rem on, and the updated-install flag set, each of the six actions must
        // bring back all four alarms.
        rb().edit().putBoolean("hit", true).putBoolean("rem", true).putBoolean("majInstallee", true).commit();
        for (String action : DEMARRAGES) {
            toutAnnuler();
            new BootReceiver().onReceive(app, new Intent(action));
            for (Class<?> r : new Class<?>[]{HitReceiver.class, ReminderReceiver.class, WakeReceiver.class, PriereReceiver.class})
                assertNotNull(action + " " + r.getSimpleName(), alarme(r));
        }
        // The first pass shows the update notification once and clears majInstallee, so a later
        // package replacement posts nothing.
        assertEquals("Mise à jour installée", titre(notif(4101)));
        assertFalse(rb().getBoolean("majInstallee", true));
        nm().cancelAll();
        new BootReceiver().onReceive(app, new Intent(DEMARRAGES[2]));
        assertNull(notif(4101));
        toutAnnuler();
        // An action outside the list re-arms nothing.
        new BootReceiver().onReceive(app, new Intent("android.intent.action.SCREEN_ON"));
        assertNull(alarme(PriereReceiver.class));
    }
}
