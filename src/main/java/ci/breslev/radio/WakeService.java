/*
 * Runs a ringing alarm as a foreground service. A "ring" start intent chooses between the live
 * radio stream and the phone's alarm tone, posts a high-priority alarm notification and opens the
 * wake screen. The notification's Stop and snooze buttons send new intents back into
 * onStartCommand. Radio playback first resolves an m3u playlist on a worker thread and then plays
 * the stream with MediaPlayer. Any failure, timeout or end of stream calls fallback, which
 * switches to the system alarm tone, or to repeating ToneGenerator beeps if that tone cannot play.
 * Delayed callbacks compare the gen counter and the done flag, so callbacks from an earlier ring,
 * or arriving after finish, do nothing.
 */
package ci.breslev.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Moteur du réveil. On ne joue jamais dans l'activité : ce sont les boutons
 * Arrêter / Encore 10 min de la notification qui pilotent ce service.
 */
public class WakeService extends Service {
    /**
     * CH is the notification channel id. ID is the notification id shared by startForeground and
     * refresh, so each refresh replaces the same notification. PL is the playlist used when the
     * "rb" preferences hold no wakePl value.
     */
    static final String CH = "rb_wake2";
    static final int ID = 30;
    static final String PL = "https://api.radioking.io/radio/930386/listen.m3u";

    /**
     * inst is set to the ringing instance in onStartCommand. finish and onDestroy clear it only
     * while it still points to that same instance. detail and radioMode are static, so build reads
     * whatever the latest ring or fallback stored there.
     */
    static WakeService inst;
    static String detail = "";
    static boolean radioMode = false;

    MediaPlayer player;
    ToneGenerator toneGenerator;
    PowerManager.WakeLock wakeLock;
    Object focusReq;
    /**
     * The listener does nothing on focus changes. Both request APIs need one, and on older systems
     * the same object must be passed to abandonAudioFocus so the right request is released.
     */
    final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() { public void onAudioFocusChange(int c) { } };

    /**
     * Asks for transient focus at most once per hold; the focus flag blocks a repeat request. On O
     * and later the request object is kept in focusReq so dropFocus can abandon that exact
     * request. If anything throws, focus stays false and the alarm plays without focus.
     */
    void takeFocus() {
        if (focus) return;
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusReq = new android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attrs(true))
                        .setOnAudioFocusChangeListener(focusListener).build();
                focus = am.requestAudioFocus((android.media.AudioFocusRequest) focusReq)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            } else {
                focus = am.requestAudioFocus(focusListener, AudioManager.STREAM_ALARM,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        } catch (Exception e) { }
    }

    void dropFocus() {
        if (!focus) return;
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusReq != null)
                am.abandonAudioFocusRequest((android.media.AudioFocusRequest) focusReq);
            else am.abandonAudioFocus(focusListener);
        } catch (Exception e) { }
        // Cleared even when abandoning threw, so a later takeFocus will request focus again.
        focus = false;
    }
    boolean focus = false;

    boolean prepared = false;
    boolean done = false;
    android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    float volume = 1f;
    boolean ramp = true;
    /**
     * gen goes up on every ring and on every stopSound. Callbacks capture it as myGen and return
     * if it has changed. Example: a ring sets gen to 1 and startRadio captures 1. fallback then
     * calls stopSound, which raises gen to 2, so the playlist thread's late post is ignored.
     */
    int gen = 0;     // jeton : tout rappel d'une ancienne sonnerie se tait

    /**
     * True from a ring until finish, which sets done and clears inst.
     */
    static boolean ringing() { return inst != null && !inst.done; }

    /**
     * Posts finish to the main looper so it runs on the same thread as every other handler
     * callback in the service.
     */
    static void stopNow(Context ctx) {
        if (inst != null) inst.handler.post(new Runnable() {
            public void run() { if (inst != null) inst.finish(); }
        });
    }

    /**
     * FLAG_UPDATE_CURRENT lets a reissued PendingIntent carry the current extras. FLAG_IMMUTABLE
     * is added only from M, the first level where it exists.
     */
    static int fl() {
        int f = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) f |= PendingIntent.FLAG_IMMUTABLE;
        return f;
    }
    /**
     * The action string comes back to onStartCommand through intent.getAction().
     */
    PendingIntent act(String action, int code) {
        return PendingIntent.getService(this, code,
                new Intent(this, WakeService.class).setAction(action), fl());
    }
    /** L'écran du réveil. */
    PendingIntent screen() {
        // NEW_TASK is required when starting an activity from a service context. NO_USER_ACTION
        // marks the launch as not initiated by the user.
        Intent i = new Intent(this, WakeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        return PendingIntent.getActivity(this, 32, i, fl());
    }
    /** Intent qui rouvre l'application à la radio (bouton « Écouter dans l'appli »). */
    static Intent listenIntent(Context ctx) {
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking a second one.
        return new Intent(ctx, MainActivity.class)
                .putExtra("go", "live").putExtra("play", true)
                .putExtra("stopWake", true)
                .putExtra("k", MainActivity.ik(ctx))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Heures de fermeture de la radio, en UTC : tout le samedi, le vendredi à partir
     * de 12 h 00, et chaque jour avant 1 h 00.
     */
    static boolean radioClosed(long at) {
        // Uses a UTC calendar, so the device time zone does not change the result. Friday 12:30
        // UTC gives min = 750, which is at least 720, so the radio is closed. Sunday 00:45 gives
        // min = 45, which is under 60, so closed. Sunday 09:00 gives min = 540, so open.
        java.util.Calendar now = java.util.Calendar.getInstance(
                java.util.TimeZone.getTimeZone("UTC"));
        now.setTimeInMillis(at);
        int day = now.get(java.util.Calendar.DAY_OF_WEEK);
        int min = now.get(java.util.Calendar.HOUR_OF_DAY) * 60
                + now.get(java.util.Calendar.MINUTE);
        return day == java.util.Calendar.SATURDAY || min < 60
                || (day == java.util.Calendar.FRIDAY && min >= 720);
    }

    /**
     * A null active network means offline. If the check itself throws, the method returns true:
     * the radio is tried, and later failures reach fallback.
     */
    boolean online() {
        try {
            android.net.ConnectivityManager cm =
                    (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) { return true; }
    }

    void channel() {
        Notif.channel(this, CH,
                Txt.t(this, "Réveil radio", "Radio alarm", "השכמה עם הרדיו"),
                NotificationManager.IMPORTANCE_HIGH, true);
    }

    /** Plein écran autorisé ? */
    boolean canShowFullScreen() {
        // Returns false on API 29 and later when the full-screen permission is not granted. On API
        // 34 and later the NotificationManager answer decides, and an exception counts as false.
        // Below 29 the result is always true.
        if (checkSelfPermission("android.permission.USE_FULL_SCREEN_INTENT") != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= 29) return false;
        if (Build.VERSION.SDK_INT >= 34) {
            try { return ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).canUseFullScreenIntent(); }
            catch (Exception e) { return false; }
        }
        return true;
    }

    /**
     * Rebuilt on each call from the static detail and radioMode. setOnlyAlertOnce keeps refresh
     * updates from alerting again. The small icon is looked up by name; 0 means not found, so the
     * platform alarm icon is used. The listen button appears only in radio mode, so a fallback
     * followed by refresh removes it.
     */
    Notification build() {
        channel();
        int res = getResources().getIdentifier("ic_stat_radio", "drawable", getPackageName());
        Notification.Builder b = Notif.builder(this, CH);
        b.setSmallIcon(res != 0 ? res : android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(Txt.t(this, "Réveil — ", "Alarm — ", "השכמה — ") + Txt.radio(this))
                .setContentText(detail.length() > 0 ? detail
                        : Txt.t(this, "C’est l’heure !", "It’s time!", "הגיעה השעה!"))
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true).setShowWhen(true).setOnlyAlertOnce(true)
                .setColor(0xFFFF8C22)
                .setContentIntent(screen())   // taper la notification ouvre l'écran du réveil
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        Txt.t(this, "Arrêter", "Stop", "עצירה"), act("stop", 33))
                .addAction(android.R.drawable.ic_popup_reminder,
                        Txt.t(this, "Encore 10 min", "10 more min", "עוד 10 דק׳"), act("snooze", 34));
        if (canShowFullScreen()) b.setFullScreenIntent(screen(), true);
        if (radioMode) b.addAction(android.R.drawable.ic_media_play,
                Txt.t(this, "Écouter dans l’appli", "Listen in the app", "האזנה ביישום"),
                PendingIntent.getActivity(this, 35, listenIntent(this), fl()));
        return b.build();
    }
    void refresh() {
        // Reissuing under ID replaces the foreground notification in place. Errors are ignored so
        // a failed update never stops the ring.
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(ID, build()); } catch (Exception e) { }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which falls through to the unknown-action branch.
        String action = intent == null ? null : intent.getAction();

        // With no active ring there is nothing to release, so the service just stops itself.
        if ("stop".equals(action)) { if (inst == null) stopSelf(); else finish(); return START_NOT_STICKY; }
        if ("snooze".equals(action)) {
            // Schedules a new alarm in 600,000 ms (10 min) with the current radioMode and ramp,
            // then finishes. After a fallback radioMode is false, so the snoozed alarm uses the
            // tone.
            WakeReceiver.once(this, 10 * 60 * 1000L, radioMode ? "radio" : "sonnerie", ramp);
            if (inst == null) stopSelf(); else finish();
            return START_NOT_STICKY;
        }
        // Any action other than ring ends here. With a ring active the service keeps running.
        if (!"ring".equals(action)) { if (inst == null) stopSelf(); return START_NOT_STICKY; }

        // Déclenchement de l'alarme
        String src = intent.getStringExtra("src");
        ramp = intent.getBooleanExtra("ramp", true);
        // A second ring on the same instance stops the old sound first. The gen++ on the next line
        // then silences every old callback.
        if (inst == this) stopSound();        // une sonnerie déjà en cours : on coupe avant de relancer
        inst = this; done = false; gen++;

        long now = System.currentTimeMillis();
        // Radio fermée ou pas d'Internet : sonnerie du téléphone à la place.
        boolean wantRadio = "radio".equals(src) || !"sonnerie".equals(src);
        // Closing hours are checked before connectivity, so a closed radio shows its own message
        // even when offline.
        if (wantRadio && radioClosed(now)) {
            radioMode = false;
            detail = Txt.t(this,
                    "La radio est fermée à cette heure : sonnerie du téléphone.",
                    "The radio is closed at this time: phone alarm tone.",
                    "הרדיו סגור בשעה זו: צלצול הטלפון.");
        } else if (wantRadio && !online()) {
            radioMode = false;
            detail = Txt.t(this,
                    "Pas de connexion Internet : sonnerie du téléphone.",
                    "No Internet connection: phone alarm tone.",
                    "אין חיבור לאינטרנט: צלצול הטלפון.");
        } else {
            radioMode = wantRadio;
            detail = radioMode
                    ? (Txt.radio(this) + Txt.t(this, ", en direct.", ", live.", ", בשידור חי."))
                    : Txt.t(this, "Sonnerie d’alarme.", "Alarm tone.", "צלצול השעון המעורר.");
        }

        // The media playback service type is passed from Q onward. If the service cannot enter the
        // foreground, WakeReceiver.secours is called and the service stops without ringing.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(ID, build(),
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(ID, build());
        } catch (Exception e) {
            WakeReceiver.secours(this); stopSelf(); return START_NOT_STICKY;
        }
        takeWake();

        // When PlayService reports playback, no sound is started. The notification shows the
        // message and finish runs after 8000 ms.
        if (PlayService.playingNow()) {
            // L'appli diffuse déjà : on n'ajoute pas un second flux.
            detail = Txt.t(this, "La radio est déjà en cours d’écoute.",
                    "The radio is already playing.", "הרדיו כבר מתנגן.");
            refresh();
            handler.postDelayed(new Runnable() { public void run() { finish(); } }, 8000);
        } else {
            takeFocus();
            if (radioMode) startRadio(); else startTone();
            // Écran du réveil affiché tout de suite.
            try { startActivity(new Intent(this, WakeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION)); }
            catch (Exception e) { /* la notification plein écran prendra le relais */ }
            // The page script is called only when a MainActivity is currently set.
            if (MainActivity.cur != null)
                MainActivity.cur.js("window.RB&&RB.wakeRinging&&RB.wakeRinging(true)");
            // Allows 60 minutes for radio and 10 for the tone. A later fallback replaces this
            // timer with its own 10-minute one.
            autoStop(radioMode ? 60 : 10);
        }
        return START_NOT_STICKY;
    }

    /** Processeur éveillé le temps de la sonnerie. */
    void takeWake() {
        // At most one wake lock per instance. Its 65-minute timeout outlasts the 60-minute radio
        // limit, so the lock releases itself even if finish never runs.
        if (wakeLock != null) return;
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rb:reveil");
        wakeLock.acquire(65L * 60 * 1000);   // garde-fou : 65 minutes au plus
    }

    /**
     * Both variants use USAGE_ALARM; only the content type changes, music for the stream and
     * sonification for the tone.
     */
    AudioAttributes attrs(boolean media) {
        return new AudioAttributes.Builder()
                // usage alarme : suit le volume du réveil, pas celui des médias
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(media ? AudioAttributes.CONTENT_TYPE_MUSIC
                                      : AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    // ---- radio -------------------------------------------------------------

    void startRadio() {
        // gen is captured before the worker thread starts so the result can be matched to this
        // ring.
        final int myGen = gen;
        final String pl = getSharedPreferences("rb", MODE_PRIVATE)
                .getString("wakePl", PL);
        new Thread(new Runnable() { public void run() {
            String url = null;
            // Deux essais espacés de 2,5 s.
            for (int a = 0; a < 2 && url == null; a++) {
                url = resolve(pl);
                if (url == null) try { Thread.sleep(2500); } catch (Exception e) { }
            }
            final String resolved = url;
            handler.post(new Runnable() { public void run() {
                // Runs on the main thread. A newer ring, a fallback or finish since the thread
                // began makes this a no-op.
                if (myGen != gen || done) return;
                // Jamais de silence : si la radio ne répond pas, on sonne sur le téléphone.
                if (resolved == null) fallback(Txt.t(WakeService.this,
                        "La radio ne répond pas : sonnerie du téléphone.",
                        "The radio is not responding: phone alarm tone.",
                        "הרדיו אינו מגיב: צלצול הטלפון."));
                else playStream(resolved);
            } });
        } }).start();
    }

    /** Lit le m3u et le rend en URL utilisable. Bloquant : à n'appeler qu'hors du fil UI. */
    static String resolve(String playlist) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(playlist).openConnection();
            conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("http://")) line = "https://" + line.substring(7);
                // The reader is closed before returning; the finally block still disconnects.
                if (line.startsWith("https://")) { br.close(); return line; }
            }
            br.close();
        } catch (Exception e) { /* géré par l'appelant */ }
        finally { if (conn != null) conn.disconnect(); }
        return null;
    }

    /**
     * Every listener checks myGen and done, so a player left from an earlier ring cannot trigger a
     * fallback.
     */
    void playStream(String url) {
        final int myGen = gen;
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(attrs(true));
            // Keeps the CPU awake while MediaPlayer plays.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(url);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    if (myGen != gen || done) return;
                    prepared = true;
                    startVol();
                    mp.start();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (myGen == gen && !done)
                        fallback(Txt.t(WakeService.this,
                                "Le flux de la radio s’est interrompu : sonnerie du téléphone.",
                                "The radio stream stopped: phone alarm tone.",
                                "שידור הרדיו נקטע: צלצול הטלפון."));
                    // Returning true marks the error as handled; with false, MediaPlayer would
                    // also call the completion listener.
                    return true;
                }
            });
            // Un flux qui se termine est traité comme une coupure.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (myGen == gen && !done)
                        fallback(Txt.t(WakeService.this,
                                "Le flux de la radio s’est interrompu : sonnerie du téléphone.",
                                "The radio stream stopped: phone alarm tone.",
                                "שידור הרדיו נקטע: צלצול הטלפון."));
                }
            });
            // prepared is reset before the async prepare so the 20 s watchdog sees only this
            // player's state.
            prepared = false;
            player.prepareAsync();
            // Un flux qui ne prépare pas en 20 s passe à la sonnerie.
            handler.postDelayed(new Runnable() { public void run() {
                if (myGen == gen && !done && !prepared)
                    fallback(Txt.t(WakeService.this,
                            "La radio met trop de temps à répondre : sonnerie du téléphone.",
                            "The radio is taking too long: phone alarm tone.",
                            "הרדיו מתעכב: צלצול הטלפון."));
            } }, 20000);
        } catch (Exception e) {
            // Covers setup failures such as an unusable URL in setDataSource.
            fallback(Txt.t(this, "La radio ne répond pas : sonnerie du téléphone.",
                    "The radio is not responding: phone alarm tone.", "הרדיו אינו מגיב: צלצול הטלפון."));
        }
    }

    // ---- sécurités : rien ne tourne très longtemps sans qu'on le sache -----
    int session = 0;

    /** N'utilise que la session la plus RÉCENTE : une ancienne tombe sans effet. */
    void autoStop(int minutes) {
        // Each call raises session, so only the most recent timer can finish. Example: a radio
        // ring sets session 1 for 60 minutes. A fallback sets session 2 for 10 minutes, and the
        // 60-minute callback then sees 1 ≠ 2 and does nothing.
        final int s = ++session;
        handler.postDelayed(new Runnable() { public void run() { if (s == session) finish(); } },
                minutes * 60L * 1000);
    }

    // ---- repli et finition ---------------------------------------------------

    void fallback(String msg) {
        // stopSound runs first: it releases the radio player before startTone reuses the player
        // field, and raises gen so stale radio callbacks are ignored.
        stopSound();
        autoStop(10);            // la même garde que la sonnerie normale
        radioMode = false;
        detail = msg;
        refresh();
        startTone();
    }

    /**
     * Tries the user's alarm sound, then the default alarm, then the default ringtone. A null or
     * unplayable URI throws inside the try, which releases the player and falls through to beeps.
     */
    void startTone() {
        // Sonnerie système sur le canal ALARME.
        Uri uri = null;
        try { uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM); }
        catch (Exception e) { /* ignoré */ }
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(attrs(false));
            player.setDataSource(this, uri);
            // Looping keeps the tone going until finish or the autoStop timer. A synchronous
            // prepare is used here, where the stream uses prepareAsync.
            player.setLooping(true);
            player.prepare();
            startVol();
            player.start();
            return;
        } catch (Exception e) {
            if (player != null) { try { player.release(); } catch (Exception x) { } player = null; }
        }
        // Ultime recours : de vrais signaux sonores plutôt que le silence.
        beeps();
    }
    /**
     * Plays a 900 ms tone every 1600 ms. The runnable reposts itself until gen changes or done is
     * set, and returns at once when the ToneGenerator could not be created.
     */
    void beeps() {
        final int myGen = gen;
        try { toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME); }
        catch (Exception e) { toneGenerator = null; }
        handler.post(new Runnable() { public void run() {
            if (myGen != gen || done || toneGenerator == null) return;
            try { toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 900); } catch (Exception e) { }
            handler.postDelayed(this, 1600);
        } });
    }

    /** Monte doucement pour éviter le choc du réveil ; plein volume tout de suite si le réveil l'exige. */
    void startVol() {
        // With ramp, volume starts at 0.12 and rises 0.03 each second. After 29 steps it is 0.99;
        // step 30 is capped at 1, so full volume arrives after about 30 s. Without ramp it starts
        // at 1 and no steps are posted.
        final int myGen = gen;
        volume = ramp ? 0.12f : 1f;
        setVol();
        if (!ramp) return;
        handler.postDelayed(new Runnable() { public void run() {
            // A null player ends the ramp, which happens after stopSound or when beeps replaced
            // the player.
            if (myGen != gen || done || player == null) return;
            volume = Math.min(1f, volume + 0.03f);
            setVol();
            if (volume < 1f) handler.postDelayed(this, 1000);
        } }, 1000);
    }
    /**
     * Applies the same level to the left and right channels; errors from a released player are
     * ignored.
     */
    void setVol() { try { if (player != null) player.setVolume(volume, volume); } catch (Exception e) { } }

    void stopSound() {
        // Raising gen first makes pending ramp, beep and watchdog callbacks return. Audio focus
        // and the wake lock are left to finish.
        gen++;
        if (player != null) {
            try { player.stop(); } catch (Exception e) { }
            try { player.release(); } catch (Exception e) { }
            player = null;
        }
        if (toneGenerator != null) {
            try { toneGenerator.stopTone(); toneGenerator.release(); } catch (Exception e) { }
            toneGenerator = null;
        }
    }

    void finish() {
        // done makes finish run only once, even when stop, autoStop and stopNow all arrive.
        if (done) return;
        done = true;
        stopSound();
        dropFocus();
        // Removes every pending runnable on the handler: autoStop timers, ramp steps, beeps, the
        // watchdog and the 8 s delay.
        handler.removeCallbacksAndMessages(null);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        if (WakeActivity.cur != null) WakeActivity.cur.finish();
        if (MainActivity.cur != null)
            MainActivity.cur.js("window.RB&&RB.wakeRinging&&RB.wakeRinging(false)");
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
              else stopForeground(true); } catch (Exception e) { }
        // inst is cleared only if it still refers to this instance, so it never drops a newer one.
        if (inst == this) inst = null;
        stopSelf();
    }

    @Override public void onDestroy() {
        // Releases sound, focus and the wake lock when the service is destroyed before finish has
        // run.
        if (!done) { done = true; stopSound(); dropFocus();
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); }
        if (inst == this) inst = null;
        super.onDestroy();
    }

    /**
     * Start-only service; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
