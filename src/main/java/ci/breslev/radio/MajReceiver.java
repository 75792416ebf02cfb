/*
 * Receives the PackageInstaller status broadcast requested by Maj.installer() and turns it into
 * page states through Maj.etat. A pending confirmation opens the system's confirmation screen,
 * success deletes the cached APK, and every other status clears the majInstallee preference and
 * reports a short fixed code.
 */
package ci.breslev.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

// Retour de l'installateur systeme (PackageInstaller) : confirmation en
// attente, reussite ou echec. Aucun message brut venant du systeme n'est
// transmis tel quel a l'auditeur : seuls des codes convenus sont envoyes.
public class MajReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent in) {
        // A broadcast without a status reads as -999 and ends in the failure branch with the code
        // 'install--999'.
        int st = in.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent cf = in.getParcelableExtra(Intent.EXTRA_INTENT);
            if (cf != null) {
                // A receiver's context has no activity task of its own, so the confirmation screen
                // must start in a new task.
                cf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    ctx.startActivity(cf);
                    Maj.etat("installation", 100, null);
                } catch (Exception e) {
                    Maj.etat("erreur", 0, "confirmation");
                }
            }
        } else if (st == PackageInstaller.STATUS_SUCCESS) {
            Maj.etat("termine", 100, null);
            try {
                Maj.fichier(ctx).delete();
            } catch (Exception ignored) {
            }
        } else {
            // Conflict and incompatibility both map to 'signature'; unlisted statuses keep their
            // number, e.g. STATUS_FAILURE gives 'install-1'.
            String code = st == PackageInstaller.STATUS_FAILURE_ABORTED ? "annule"
                : st == PackageInstaller.STATUS_FAILURE_CONFLICT ? "signature"
                : st == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ? "signature"
                : st == PackageInstaller.STATUS_FAILURE_STORAGE ? "espace"
                : st == PackageInstaller.STATUS_FAILURE_BLOCKED ? "bloquee" : "install-" + st;
            ctx.getSharedPreferences("rb", Context.MODE_PRIVATE).edit().putBoolean("majInstallee", false).apply();
            Maj.etat("erreur", 0, code);
        }
    }
}
