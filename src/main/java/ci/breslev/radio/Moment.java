package ci.breslev.radio;

import java.text.Normalizer;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

// Filtre "moment" : verifie qu'une salutation presente dans un message
// (francais ou hebreu) convient a l'heure courante.
public final class Moment {

    static String norm(String t) {
        // NFD splits accented letters so marks and Hebrew points can be removed: "Bonne soirée"
        // becomes "bonne soiree". Non-breaking spaces collapse to one space.
        return Normalizer.normalize(t, Normalizer.Form.NFD).replaceAll("[\\u0300-\\u036f\\u0591-\\u05c7]+", "")
            .replaceAll("[\\s\\u00a0\\u202f]+", " ").toLowerCase(Locale.ROOT);
    }

    // 1 = convient au moment, 2 = hors contexte, 0 = rien a dire.
    // start<end = plage continue ; start>end = plage qui passe minuit (ou
    // cyclique hebdo). start==end = jamais dans la plage.
    static int fen(String t, String re, int now, int start, int end) {
        if (!Pattern.compile(re).matcher(t).find()) return 0;
        // For the night window 19 to 5, hours 22 and 3 are inside and 12 is not.
        boolean inside = start <= end ? (now >= start && now < end) : (now >= start || now < end);
        return inside ? 1 : 2;
    }

    // Salutations (francais, anglais, hebreu et translitteration simple)
    static int dec(String t, int h, int wk) {
        // Chabbat chalom : ven. 6h -> sam. 19h
        // (heure de la semaine 0..167 ; dim.=0, sam.=6).
        final int CS_START = 126, CS_END = 163;
        int r;
        // The first matching greeting decides, so weekly ones win over hourly ones and a lone
        // "bonjour" is checked last. Chavoua tov runs 162 to 72, wrapping past the week end.
        if ((r = fen(t, "chabb?at+ chalom|shabb?at+ shalom|שבת שלום", wk, CS_START, CS_END)) != 0) return r;
        // "Chavoua tov" : sam. 18h -> mer. 0h
        if ((r = fen(t, "chavoua tov|shavua tov|שבוע טוב", wk, 6*24 + 18, 3*24)) != 0) return r;
        if ((r = fen(t, "boker tov|bonjour du matin|bonne matinee|good morning|בוקר טוב", h, 4, 12)) != 0) return r;
        if ((r = fen(t, "bon apres-?midi|good afternoon|צהריים טובים", h, 12, 18)) != 0) return r;
        if ((r = fen(t, "bonne soiree|bonsoir|erev tov|good evening|ערב טוב", h, 17, 24)) != 0) return r;
        if ((r = fen(t, "bonne nuit|layla tov|laila tov|lila tov|good night|לילה טוב", h, 19, 5)) != 0) return r;
        if ((r = fen(t, "bonne journee|belle journee|\\bbonjour\\b|have a (?:good|nice|great) day", h, 4, 18)) != 0) return r;
        return 0;
    }

    /** true si aucune salutation ne contredit l'heure courante. */
    public static boolean ok(String fr, String he) {
        try {
            Calendar c = Calendar.getInstance();
            int h = c.get(Calendar.HOUR_OF_DAY);
            // Friday 6 h gives DAY_OF_WEEK 6, so (6-1)*24+6 = 126, which is CS_START.
            int wk = (c.get(Calendar.DAY_OF_WEEK) - 1) * 24 + h;
            int r = dec(norm(fr), h, wk);
            // The Hebrew text is used only when the French one says nothing.
            if (r == 0) r = dec(norm(he), h, wk);
            if (r == 0) return true;    // rien a dire
            return r == 1;              // 1 = collant a l'heure, 2 = hors contexte
        } catch (Throwable t) {
            return true;                // tout echec -> accepte par defaut
        }
    }
}
