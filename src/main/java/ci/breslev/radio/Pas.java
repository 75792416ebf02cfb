/*
 * Reports the step counter as a status string: etat checks that the sensor exists and, from API
 * 29, that activity recognition is granted, then registers one listener and returns the latest
 * reading once an event has arrived. The listener and the last reading live in static fields
 * shared by every caller, and demander only asks for the permission.
 */
package ci.breslev.radio;

import android.content.pm.PackageManager;
import android.os.Build;

// Capteur natif des pas : TYPE_STEP_COUNTER est un compteur cumulé depuis le dernier
// redémarrage.
public final class Pas implements android.hardware.SensorEventListener {
    /**
     * Non-null once the listener is registered; never reset here, so registration happens at most
     * once per process.
     */
    static Pas inst;
    static float valeur;
    /**
     * Tells "no event yet" apart from a real count of zero.
     */
    static boolean recu;

    static android.hardware.Sensor capteur(android.content.Context c) {
        android.hardware.SensorManager gestionnaire = (android.hardware.SensorManager)
                c.getSystemService(android.content.Context.SENSOR_SERVICE);
        return gestionnaire == null ? null : gestionnaire.getDefaultSensor(android.hardware.Sensor.TYPE_STEP_COUNTER);
    }

    public static void demander(final android.app.Activity a) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                a.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Request code 10; below API 29 nothing is asked because permis counts
                            // the permission as granted.
                            a.requestPermissions(new String[]{android.Manifest.permission.ACTIVITY_RECOGNITION}, 10);
                        } catch (Throwable ignorer) {}
                    }
                });
            }
        } catch (Throwable ignorer) {}
    }

    public static void demarrer(android.content.Context c) {
        if (inst != null) return;
        android.hardware.Sensor s = capteur(c);
        // With no sensor, inst stays null and a later call tries again.
        if (s == null) return;
        ((android.hardware.SensorManager) c.getSystemService(android.content.Context.SENSOR_SERVICE))
                .registerListener(inst = new Pas(), s, android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
    }

    public static String etat(android.content.Context c) {
        try {
            if (capteur(c) == null) return "absent";
            if (!permis(c)) return "refuse";
            demarrer(c);
            // A reading of 1234.0 gives "ok:1234"; the cast drops any fraction.
            return recu ? "ok:" + (long) valeur : "attente";
        } catch (Throwable ignorer) {
            return "erreur";
        }
    }

    static boolean permis(android.content.Context c) {
        return Build.VERSION.SDK_INT < 29
                || c.checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onSensorChanged(android.hardware.SensorEvent event) {
        if (event != null && event.values != null && event.values.length > 0) {
            valeur = event.values[0];
            recu = true;
        }
    }

    @Override
    public void onAccuracyChanged(android.hardware.Sensor capteur, int précision) {}
}
