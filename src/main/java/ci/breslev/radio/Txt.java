/*
 * Picks the French, English or Hebrew string for the native UI from the "lang" preference, with a
 * missing or unknown value falling back to French.
 */
package ci.breslev.radio;

import android.content.Context;

// ===================== TRADUCTIONS DE L'INTERFACE NATIVE =====================
public class Txt {
  static String lang(Context c) {
    String l = c.getSharedPreferences("rb", Context.MODE_PRIVATE).getString("lang", "fr");
    return ("en".equals(l) || "he".equals(l)) ? l : "fr";
  }
  static String t(Context c, String fr, String en, String he) {
    String l = lang(c);
    return "en".equals(l) ? en : ("he".equals(l) ? he : fr);
  }
  static String radio(Context c) { return t(c, "Radio Breslev Côte d’Ivoire", "Radio Breslev Côte d’Ivoire", "רדיו ברסלב חוף השנהב"); }
}
