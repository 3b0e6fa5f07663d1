/*
 * Creates notification builders for the DVR service on the "dvr" notification channel.
 */
package tv.fenreren.android.livetv;

import android.app.Notification;

public abstract class DvrNotifications {
    public static Notification.Builder createDvrNotification(DvrService dvrService) {
        return new Notification.Builder(dvrService, "dvr");
    }
}
