/*
 * Keeps radio playback running in the background as a foreground media service, with a
 * notification and a media session that mirror a player living in MainActivity's page. The static
 * methods let other code set a sleep timer, change the track title, pause or resume. They reach
 * the running instance through inst and post their work onto the main-thread handler, which also
 * runs the sleep and idle-pause timers. Notification buttons come back through onStartCommand, and
 * media-session callbacks are forwarded to the page's RB JavaScript hooks. A stop, the sleep timer
 * firing, or a pause lasting PAUSE_MAX all end in endService, and onDestroy then releases the wake
 * lock and session and clears inst.
 */
package ci.breslev.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

// ===================== SERVICE DE LECTURE EN ARRIERE-PLAN =====================
public class PlayService extends Service {
  /**
   * Channel id for the playback notification; build() creates the channel before each notification
   * is built.
   */
  static final String CH = "rb_play";
  /**
   * One id is shared by startForeground and refresh, so each refresh replaces the foreground
   * notification instead of adding a second one.
   */
  static final int ID = 15;
  /**
   * 10 * 60 * 1000 = 600000 ms.
   */
  static final long PAUSE_MAX = 10 * 60 * 1000L; // pause auto après 10 min -> fermeture complète

  /**
   * The running service. It is set in onStartCommand and cleared in onDestroy, and every static
   * caller checks it for null first.
   */
  static PlayService inst;
  /**
   * Absolute wall-clock end time in ms. It is also persisted under "sleep" in the "rb"
   * preferences, so a later onStartCommand can re-arm it.
   */
  static long sleepEnd = 0; // 0 = pas de minuteur
  /**
   * When true, session() also offers next and previous to media controllers.
   */
  static boolean skip = false;
  /**
   * Current title; an empty string makes the notification and session fall back to the radio name.
   */
  static String track = "";

  boolean paused = false;
  /**
   * Set once the service is ending, so runnables already posted skip refresh and play/pause
   * changes on a dying instance.
   */
  boolean dead = false;
  Bitmap logo;
  MediaSession mediaSession;
  PowerManager.WakeLock wakeLock;
  Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Both runnables are fields so that removeCallbacks can cancel exactly these posts.
   */
  Runnable sleeper = new Runnable() { @Override public void run() { fireSleep(); } };
  Runnable pauseEnd = new Runnable() { @Override public void run() { fullStop(); } };

  // point d'entrée statique : lancer/mettre à jour depuis n'importe où
  static void setSleep(Context c, long end) {
    // The static value and the preference are written even when no service runs, so the next
    // launch picks the timer up in onStartCommand.
    sleepEnd = end;
    c.getSharedPreferences("rb", MODE_PRIVATE).edit().putLong("sleep", end).apply();
    if (inst != null) inst.armSleepTimer();
  }
  static void cancelSleep(Context c) {
    sleepEnd = 0;
    c.getSharedPreferences("rb", MODE_PRIVATE).edit().putLong("sleep", 0L).apply();
    // Only the pending runnable needs removing here; the stored value is already zero.
    if (inst != null) inst.handler.removeCallbacks(inst.sleeper);
  }
  static void setTrack(Context c, String t) {
    track = (t == null) ? "" : t;
    // The dead check is repeated inside the runnable because the service may end between the post
    // and the run.
    if (inst != null) inst.handler.post(new Runnable() { @Override public void run() { if (inst != null && !inst.dead) inst.refresh(); } });
  }
  /**
   * active means a live service exists, even if paused; playingNow also requires that it is not
   * paused.
   */
  static boolean active() { return inst != null && !inst.dead; }
  static boolean playingNow() { return inst != null && !inst.dead && !inst.paused; }

  static void pause(Context c) {
    if (inst != null) inst.handler.post(new Runnable() { @Override public void run() { if (inst != null && !inst.dead) inst.toPaused(); } });
  }
  /**
   * Returns false when no live instance exists, leaving it to the caller to start the service.
   */
  static boolean resume(Context c) {
    if (inst != null && !inst.dead) {
      inst.handler.post(new Runnable() { @Override public void run() { if (inst != null && !inst.dead) inst.toPlaying(); } });
      return true;
    }
    return false;
  }

  void armSleepTimer() {
    // Removing first keeps at most one sleeper pending. An end time already in the past gives a
    // negative delay, clamped to 0 so it fires at once; for example, sleepEnd 30 s ago gives ms =
    // -30000, posted with 0.
    handler.removeCallbacks(sleeper);
    if (sleepEnd > 0) {
      long ms = sleepEnd - System.currentTimeMillis();
      handler.postDelayed(sleeper, Math.max(0L, ms));
    }
  }

  void fireSleep() {
    sleepEnd = 0;
    getSharedPreferences("rb", MODE_PRIVATE).edit().putLong("sleep", 0L).apply();
    // dead is set before the page is told and the service is torn down, so any queued posts become
    // no-ops.
    dead = true;
    // arrêter le player dans la WebView si elle est vivante
    if (MainActivity.cur != null) MainActivity.cur.js("window.RB&&RB.nativeSleepDone&&RB.nativeSleepDone()");
    endService();
  }

  void fullStop() {
    dead = true;
    if (MainActivity.cur != null) MainActivity.cur.js("window.RB&&RB.nativeStop&&RB.nativeStop()");
    endService();
  }

  void endService() {
    // Drops every pending post, including sleeper and pauseEnd, before leaving the foreground.
    // Before API 24 the boolean form removes the notification.
    handler.removeCallbacksAndMessages(null);
    try { if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE); else stopForeground(true); } catch (Exception e) {}
    stopSelf();
  }

  void toPaused() {
    paused = true;
    // While paused the wake lock is released, and each pause restarts the 10-minute countdown to
    // fullStop.
    releaseWake();
    handler.removeCallbacks(pauseEnd);
    handler.postDelayed(pauseEnd, PAUSE_MAX); // en pause : on ferme tout au bout de 10 min
    refresh();
  }

  void toPlaying() {
    paused = false;
    // Resuming cancels the idle countdown set by toPaused.
    handler.removeCallbacks(pauseEnd);
    takeWake();
    refresh();
  }

  void takeWake() {
    // Acquires only when no lock is held by this field. The timeout 6 * 60 * 60 * 1000 = 21600000
    // ms lets the system drop the lock on its own.
    if (wakeLock == null) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rb:play");
      wakeLock.acquire(6 * 60 * 60 * 1000L); // filet de sécurité 6h
    }
  }

  void releaseWake() {
    // isHeld is checked because a timed lock may already have expired, and releasing an unheld
    // lock throws.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
  }

  int resourceId(String name, String type) {
    // Returns 0 when the resource does not exist; callers check for that.
    return getResources().getIdentifier(name, type, getPackageName());
  }

  PendingIntent actionIntent(String name, int code) {
    int fi = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    // The action string routes the tap back into onStartCommand. Distinct request codes keep the
    // pause, play and stop PendingIntents apart, and on API 23+ they are immutable.
    return PendingIntent.getService(this, code, new Intent(this, PlayService.class).setAction(name), fi);
  }

  @SuppressWarnings("deprecation")
  void session() {
    // The logo is decoded once; on failure it stays null and no album art or large icon is set.
    if (logo == null) {
      try { logo = BitmapFactory.decodeResource(getResources(), resourceId("ic_launcher", "mipmap")); } catch (Exception e) {}
    }
    // The session and its callbacks are created only once, while metadata and state are refreshed
    // on every call.
    if (mediaSession == null) {
      mediaSession = new MediaSession(this, "RadioBreslevCI");
      mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
      mediaSession.setCallback(new MediaSession.Callback() {
        @Override public void onPlay() { doPlay(); }
        @Override public void onPause() { doPause(); }
        @Override public void onStop() { fullStop(); }
        @Override public void onSkipToNext() {
          if (MainActivity.cur != null) MainActivity.cur.jsWake("window.RB&&RB.nativeNext&&RB.nativeNext()");
        }
        @Override public void onSkipToPrevious() {
          if (MainActivity.cur != null) MainActivity.cur.jsWake("window.RB&&RB.nativePrev&&RB.nativePrev()");
        }
      });
      Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      int fi = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
      mediaSession.setSessionActivity(PendingIntent.getActivity(this, 0, open, fi));
    }
    // With a track, the title is the track and the artist is the radio name; without one, the
    // title is the radio name and the artist is the localized "Live".
    String title = track.length() > 0 ? track : Txt.radio(this);
    MediaMetadata.Builder mb = new MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_TITLE, title)
      .putString(MediaMetadata.METADATA_KEY_ARTIST, track.length() > 0 ? Txt.radio(this)
        : Txt.t(this, "En direct", "Live", "בשידור חי"));
    if (logo != null) mb.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, logo);
    mediaSession.setMetadata(mb.build());

    // The next and previous actions are offered only when skip is true; play, pause, play/pause
    // and stop are always offered.
    long actions = skip
      ? (PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
      : (PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP);
    // A live stream has no position, so it is reported as unknown with speed 1.
    mediaSession.setPlaybackState(new PlaybackState.Builder()
      .setActions(actions)
      .setState(paused ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
      .build());
    mediaSession.setActive(true);
  }

  void doPlay() {
    // jsWake is used when the activity exists. Otherwise the activity is launched, and NEW_TASK is
    // needed because the launch comes from a service context.
    if (MainActivity.cur != null) {
      MainActivity.cur.jsWake("window.RB&&RB.nativePlay&&RB.nativePlay()");
    } else {
      Intent r = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try { startActivity(r); } catch (Exception e) {}
    }
  }

  void doPause() {
    // Pausing asks the page to stop its player; with no activity, the service stops fully instead.
    if (MainActivity.cur != null) MainActivity.cur.js("window.RB&&RB.nativeStop&&RB.nativeStop()");
    else fullStop();
  }

  @SuppressWarnings("deprecation")
  Notification build() {
    Notif.channel(this, CH, Txt.t(this, "Lecture de la radio", "Radio playback", "השמעת הרדיו"), NotificationManager.IMPORTANCE_LOW);
    // session() runs first so that mediaSession is non-null when MediaStyle reads its token.
    session();
    Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int fi = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, fi);
    int iconId = resourceId("ic_stat_radio", "drawable");
    Notification.Builder b = Notif.builder(this, CH);
    // If ic_stat_radio is missing (id 0), the platform play icon is used. The content text reads
    // "Paused" when paused, "radio · live" with a track, and "Playing" otherwise.
    b.setSmallIcon(iconId != 0 ? iconId : android.R.drawable.ic_media_play)
      .setContentTitle(track.length() > 0 ? track : Txt.radio(this))
      .setContentText(paused ? Txt.t(this, "En pause", "Paused", "מושהה")
        : (track.length() > 0 ? Txt.radio(this) + " · " + Txt.t(this, "en direct", "live", "בשידור חי") : Txt.t(this, "Lecture en cours", "Playing", "בהשמעה")))
      .setContentIntent(contentIntent)
      .setOngoing(true) // non « swipable »
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setCategory(Notification.CATEGORY_TRANSPORT)
      .setColor(0xFFFF9636)
      .setDeleteIntent(actionIntent("stop", 3));
    // Swiping the notification away sends the same "stop" action as the Stop button.
    if (logo != null) b.setLargeIcon(logo);

    // boutons : Pause/Reprendre + Arrêter
    if (paused) b.addAction(android.R.drawable.ic_media_play, Txt.t(this, "Reprendre", "Resume", "המשך"), actionIntent("act_play", 1));
    else b.addAction(android.R.drawable.ic_media_pause, Txt.t(this, "Pause", "Pause", "השהיה"), actionIntent("act_pause", 2));
    b.addAction(android.R.drawable.ic_menu_close_clear_cancel, Txt.t(this, "Arrêter", "Stop", "עצירה"), actionIntent("stop", 3));

    b.setStyle(new Notification.MediaStyle()
      .setMediaSession(mediaSession.getSessionToken())
      .setShowActionsInCompactView(0, 1));
    return b.build();
  }

  void refresh() {
    // Posting with the same ID replaces the current notification; failures are swallowed so a UI
    // update never crashes playback.
    try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID, build()); } catch (Exception e) {}
  }

  @Override public int onStartCommand(Intent it, int flags, int startId) {
    // A null intent is treated like a plain launch and falls through to the playback start.
    String act = it == null ? null : it.getAction();
    if ("stop".equals(act)) { fullStop(); return START_NOT_STICKY; }
    // A pause button tap with no running instance just stops this fresh service.
    if ("act_pause".equals(act)) { if (inst == null) stopSelf(); else doPause(); return START_NOT_STICKY; }
    if ("act_play".equals(act)) { if (inst == null) stopSelf(); doPlay(); return START_NOT_STICKY; }

    // lancement de la lecture
    inst = this;
    dead = false;
    paused = false;
    handler.removeCallbacks(pauseEnd);
    try {
      // On API 29+ the foreground type is given as media playback. If going foreground throws, the
      // service stops instead of running unpromoted.
      if (Build.VERSION.SDK_INT >= 29) startForeground(ID, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      else startForeground(ID, build());
    } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }
    takeWake();
    // When the static value is 0, as in a fresh process, the persisted end time is reloaded.
    if (sleepEnd == 0) sleepEnd = getSharedPreferences("rb", MODE_PRIVATE).getLong("sleep", 0L);
    // Only a future end time is armed; an expired one is cleared in memory, for example a stored
    // end 5 min ago becomes 0 and no timer is set.
    if (sleepEnd > System.currentTimeMillis()) armSleepTimer(); else sleepEnd = 0;
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    releaseWake();
    if (mediaSession != null) { try { mediaSession.setActive(false); mediaSession.release(); } catch (Exception e) {} mediaSession = null; }
    // inst is cleared only if it still points to this instance, so a newer instance is left
    // registered.
    if (inst == this) inst = null;
    super.onDestroy();
  }

  /**
   * Started-only service; binding is not supported.
   */
  @Override public IBinder onBind(Intent i) { return null; }
}
