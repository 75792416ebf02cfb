/*
 * Creates notification channels and builders on both sides of API 26: below it channel() does
 * nothing and builder() uses the constructor without a channel.
 */
package ci.breslev.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

// Notif — création des canaux de notification et du builder.
public class Notif {
    /**
     * This overload creates the channel with its default sound.
     */
    static void channel(Context ctx, String id, String name, int imp) { channel(ctx, id, name, imp, false); }
    @SuppressWarnings("deprecation")
    static void channel(Context ctx, String id, String name, int imp, boolean silent) {
        // Recreating a channel with an existing id does not reset the user's settings for it, so
        // this can run at each start; any exception is ignored.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationChannel ch = new NotificationChannel(id, name, imp);
                if (silent) ch.setSound(null, null);                 // silence total
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
            } catch (Exception ignored) {
            }
        }
    }

    @SuppressWarnings("deprecation")
    static Notification.Builder builder(Context ctx, String channelId) {
        // The channel id is used only from API 26, since older builders have no channel.
        return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, channelId) : new Notification.Builder(ctx);
    }
}
