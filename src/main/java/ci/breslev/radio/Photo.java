package ci.breslev.radio;

import android.app.Activity;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

// Choix d’une photo du téléphone pour la page (sélecteur de fichiers de la WebView).
public final class Photo {
    static ValueCallback cb;

    public static boolean choisir(Activity a, ValueCallback rappel) {
        // A callback still pending gets null, so the earlier request is not left waiting.
        if (cb != null) try { cb.onReceiveValue(null); } catch (Throwable t) {}
        cb = rappel;
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            a.startActivityForResult(i, 9);
            return true;
        } catch (Throwable ignorer) {
            cb = null;
            try { rappel.onReceiveValue(null); } catch (Throwable t) {}
            return true; // le rappel a reçu null : la page n’attend pas
        }
    }

    public static void resultat(int code, int result, Intent data) {
        // 9 must match the request code used in choisir.
        if (code != 9 || cb == null) return;
        // Cleared before the call, so a new choisir started from inside the callback is not
        // answered twice.
        ValueCallback c = cb; cb = null;
        try { c.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); }
        catch (Throwable ignorer) {}
    }
}
