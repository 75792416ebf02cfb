/*
 * Shows a full-screen alarm screen over the lock screen while the alarm rings, and lets the user
 * stop, snooze or open the radio in the app. onCreate builds the whole view tree in code and keeps
 * clock, info and listen so that paint() can refresh them. A main-thread Handler reruns paint()
 * every second between onResume and onPause. Stop and snooze send an action to WakeService through
 * cmd() and then close the screen. paint() also closes the screen once WakeService.ringing() turns
 * false, and the back key and back gesture are swallowed.
 */
package ci.breslev.radio;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Calendar;

// Écran plein écran affiché quand l'alarme sonne : arrêt, encore 10 min, ou écoute dans l'app.
// S'affiche au-dessus de l'écran verrouillé (à la manière d'un réveil classique).
public class WakeActivity extends Activity {
    /**
     * Points to the most recently created instance; onDestroy clears it only while it still points
     * to this one, so an older screen being destroyed after a newer one was created leaves the
     * newer reference intact.
     */
    static WakeActivity cur;

    /**
     * Bound to the main looper so tick, and the view updates in paint(), run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    TextView clock, info;
    Button listen;
    Object backCb;
    /**
     * Reschedules itself: each run repaints and posts itself again one second later, until onPause
     * or onDestroy removes it.
     */
    Runnable tick = new Runnable() {
        public void run() {
            paint();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Converts dp to pixels with the current display density and truncates; at a density of 2.0,
     * toDp(30) gives 60.
     */
    int toDp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /**
     * Builds a full-width button 58dp tall with a 12dp top margin and fully rounded corners. A
     * fond of 0 is a transparent fill, so a 1dp translucent white outline is added to keep the
     * button's edge visible.
     */
    Button bouton(String label, int fond, int fg) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(fg);
        b.setTextSize(17);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable fB = new GradientDrawable();
        fB.setColor(fond);
        fB.setCornerRadius(toDp(30));
        if (fond == 0) fB.setStroke(toDp(1), 0x55FFFFFF);
        b.setBackground(fB);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toDp(58));
        lp.topMargin = toDp(12);
        b.setLayoutParams(lp);
        return b;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cur = this;

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // From API 27 the activity-level setters are called as well as the window flags above,
        // which cover older releases.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(toDp(28), toDp(40), toDp(28), toDp(40));
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFF2B2142, 0xFF120D1E}));

        ImageView ico = new ImageView(this);
        // The icon is looked up by name; getIdentifier returns 0 when it is absent, and the image
        // is then simply left empty.
        int iid = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
        if (iid != 0) ico.setImageResource(iid);
        root.addView(ico, new LinearLayout.LayoutParams(toDp(96), toDp(96)));

        clock = new TextView(this);
        clock.setTextColor(0xFFF4EFE4);
        clock.setTextSize(72);
        clock.setGravity(Gravity.CENTER);
        clock.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.topMargin = toDp(18);
        root.addView(clock, clp);

        TextView tt = new TextView(this);
        tt.setText(Txt.t(this, "Réveil — ", "Alarm — ", "השכמה — ") + Txt.radio(this));
        tt.setTextColor(0xFFFFD08A);
        tt.setTextSize(18);
        tt.setGravity(Gravity.CENTER);
        tt.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(tt, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        info = new TextView(this);
        info.setTextColor(0xFFA7B0C6);
        info.setTextSize(15);
        info.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ilp.topMargin = toDp(8);
        ilp.bottomMargin = toDp(26);
        root.addView(info, ilp);

        Button stop = bouton(Txt.t(this, "Arrêter", "Stop", "עצירה"), 0xFFFF8C22, 0xFF2B1100);
        stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The screen closes right after the command is sent; the ringing itself is left to
                // the service.
                cmd("stop");
                finish();
            }
        });
        root.addView(stop);

        Button snooze = bouton(Txt.t(this, "Encore 10 minutes", "10 more minutes", "עוד 10 דקות"), 0, 0xFFF8F0E6);
        snooze.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cmd("snooze");
                finish();
            }
        });
        root.addView(snooze);

        listen = bouton(Txt.t(this, "Écouter la radio dans l’application",
                "Listen to the radio in the app", "האזנה לרדיו ביישומון"), 0, 0xFFF8F0E6);
        listen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // requestDismissKeyguard exists only from API 26, and any failure is swallowed
                    // so the listen intent still starts.
                    if (Build.VERSION.SDK_INT >= 26) {
                        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                        km.requestDismissKeyguard(WakeActivity.this, null);
                    }
                } catch (Exception e) {}
                startActivity(WakeService.listenIntent(WakeActivity.this));
                finish();
            }
        });
        root.addView(listen);

        setContentView(root);
        // Painted once immediately so the clock is not blank until the first tick a second later.
        paint();
    }

    /**
     * Sends the action to WakeService; if starting the service throws, it falls back to
     * WakeService.stopNow for either action.
     */
    void cmd(String a) {
        try {
            startService(new Intent(this, WakeService.class).setAction(a));
        } catch (Exception e) {
            WakeService.stopNow(this);
        }
    }

    void paint() {
        Calendar c = Calendar.getInstance();
        int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
        // Zero-pads a 24-hour time: 7 h 5 min gives "07:05".
        clock.setText((h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m);
        info.setText(WakeService.detail);
        // The listen button is shown only while the service reports radio mode.
        listen.setVisibility(WakeService.radioMode ? View.VISIBLE : View.GONE);
        // Si la sonnerie s'est arrêtée, l'écran se ferme.
        if (!WakeService.ringing() && !isFinishing()) finish();
    }

    @Override protected void onResume() {
        super.onResume();
        // Removing before posting keeps a repeated onResume from stacking a second tick, which
        // would repaint twice a second.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    @Override protected void onPause() {
        handler.removeCallbacks(tick);
        super.onPause();
    }

    // Ferme l'alarme uniquement via Arrêter / Encore 10 min.
    @Override public void onBackPressed() {}

    @Override protected void onStart() {
        super.onStart();
        // From API 33 the back gesture goes through the dispatcher, so an empty callback is
        // registered, once thanks to the null check, to swallow it as onBackPressed does on older
        // releases.
        if (Build.VERSION.SDK_INT >= 33 && backCb == null) {
            backCb = new OnBackInvokedCallback() {
                public void onBackInvoked() {}
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    (OnBackInvokedCallback) backCb);
        }
    }

    @Override protected void onDestroy() {
        // Drops any pending tick so paint() never runs on a destroyed screen.
        handler.removeCallbacks(tick);
        if (cur == this) cur = null;
        super.onDestroy();
    }
}
