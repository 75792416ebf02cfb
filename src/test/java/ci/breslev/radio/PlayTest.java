/*
 * Drives background playback through the bridge and checks PlayService: the call playing=1 asks
 * for the service, which the test then starts itself, and later bridge calls and notification
 * actions must update the foreground notification, the MediaSession state and the script sent back
 * to the page. Other tests check the two ways the service ends on its own: ten minutes of pause,
 * and the sleep timer. Each test starts MainActivity first, and the service controller kept in sc
 * is destroyed afterwards so no service outlives a test.
 */
package ci.breslev.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

// Lecture en arrière-plan : service, notification, session, boutons, minuteur.
@RunWith(RobolectricTestRunner.class)
public class PlayTest extends Appli {
    /**
     * Controller of the running service, set by demarrer and read by apres; a test that restarts
     * the service must destroy it first.
     */
    ServiceController<PlayService> sc;

    @Before public void avant() { lancer(new Intent(app, MainActivity.class)); }

    @After public void apres() { if (sc != null) sc.destroy(); }

    /** The service as Android starts it from the intent that the app sent. */
    PlayService demarrer(Intent i) {
        // Robolectric does not run the service the app asked for, so the test creates it and
        // delivers the start command, then idles so posted work is done.
        sc = Robolectric.buildService(PlayService.class, i).create().startCommand(0, 1);
        idle();
        return sc.get();
    }

    /**
     * MediaSession exposes no getter for its current state, so the private field is read by
     * reflection.
     */
    static PlaybackState etat(PlayService s) { return ReflectionHelpers.getField(s.mediaSession, "mPlaybackState"); }

    /**
     * The session wraps the app's callback in an inner object; two field reads reach the
     * MediaSession.Callback the service registered.
     */
    static MediaSession.Callback rappels(PlayService s) { return ReflectionHelpers.getField(ReflectionHelpers.getField(s.mediaSession, "mCallback"), "mCallback"); }

    static String action(Notification n, int i) { return n.actions[i].title.toString(); }

    @Test public void playingStartsTheForegroundServiceAndItsButtonsAct() throws Exception {
        appel("playing", "1");
        // Setting playing to 1 must have asked Android to start PlayService.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(PlayService.class.getName(), i.getComponent().getClassName());
        PlayService s = demarrer(i);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Radio Breslev Côte d’Ivoire", titre(n));
        assertEquals("Pause", action(n, 0));
        assertEquals("Arrêter", action(n, 1));
        assertEquals(PlaybackState.STATE_PLAYING, etat(s).getState());
        // A new track title replaces the notification title, found again by the service's
        // notification id.
        appel("track", "Chalom Bayit");
        assertEquals("Chalom Bayit", titre(notif(PlayService.ID)));
        appel("playing", "0");
        n = notif(PlayService.ID);
        assertEquals("En pause", texte(n));
        assertEquals("Reprendre", action(n, 0));
        assertEquals(PlaybackState.STATE_PAUSED, etat(s).getState());
        // Notification buttons arrive as start commands with these actions; act_play and act_pause
        // are only forwarded to the page, which stays the one that plays or stops the stream.
        s.onStartCommand(new Intent(app, PlayService.class).setAction("act_play"), 0, 2);
        idle();
        assertEquals("window.RB&&RB.nativePlay&&RB.nativePlay()", script());
        s.onStartCommand(new Intent(app, PlayService.class).setAction("act_pause"), 0, 3);
        idle();
        assertEquals("window.RB&&RB.nativeStop&&RB.nativeStop()", script());
        appel("playing", "1");
        assertEquals("Pause", action(notif(PlayService.ID), 0));
        assertTrue(PlayService.playingNow());
        // skip=1 must add ACTION_SKIP_TO_NEXT to the session's actions, and skip=0 must remove it
        // again.
        appel("skip", "1");
        assertTrue((etat(s).getActions() & PlaybackState.ACTION_SKIP_TO_NEXT) != 0);
        // Media-button skips go through the session callback and are likewise forwarded to the
        // page as nativeNext and nativePrev.
        rappels(s).onSkipToNext();
        idle();
        assertEquals("window.RB&&RB.nativeNext&&RB.nativeNext()", script());
        rappels(s).onSkipToPrevious();
        idle();
        assertEquals("window.RB&&RB.nativePrev&&RB.nativePrev()", script());
        appel("skip", "0");
        assertEquals(0, etat(s).getActions() & PlaybackState.ACTION_SKIP_TO_NEXT);
        // A stop command makes the service stop itself and leaves PlayService.active() false.
        s.onStartCommand(new Intent(app, PlayService.class).setAction("stop"), 0, 4);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(PlayService.active());
    }

    @Test public void tenMinutesOfPauseEndTheService() throws Exception {
        appel("playing", "1");
        PlayService s = demarrer(shadowOf(app).getNextStartedService());
        appel("playing", "0");
        // Nine minutes of pause must not end the service; one more minute, ten in all, must end it
        // and tell the page to stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertFalse(shadowOf(s).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals("window.RB&&RB.nativeStop&&RB.nativeStop()", script());
    }

    @Test public void sleepTimerEndsTheServiceAndTellsThePage() throws Exception {
        // The sleep time is an absolute epoch-millisecond value, here one minute ahead, and is
        // kept in preferences under "sleep".
        appel("sleepAt", String.valueOf(System.currentTimeMillis() + 60_000));
        assertTrue(rb().getLong("sleep", 0) > 0);
        appel("playing", "1");
        PlayService s = demarrer(shadowOf(app).getNextStartedService());
        // 61 s passes the 60 s deadline, so the service stops itself, tells the page, and resets
        // "sleep" to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals("window.RB&&RB.nativeSleepDone&&RB.nativeSleepDone()", script());
        assertEquals(0, rb().getLong("sleep", 1));
        // The first service is destroyed before a second one is started for the cancel case.
        sc.destroy();
        appel("playing", "1");
        s = demarrer(shadowOf(app).getNextStartedService());
        appel("sleepAt", String.valueOf(System.currentTimeMillis() + 60_000));
        // sleepCancel clears the stored time, so the same 61 s wait leaves this service running.
        appel("sleepCancel", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(shadowOf(s).isStoppedBySelf());
        assertEquals(0, rb().getLong("sleep", 1));
    }
}
