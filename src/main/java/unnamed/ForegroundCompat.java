/*
 * Starts a service in the foreground with notification id 1 in both forms. Calling either form
 * again updates the same notification instead of adding a second one.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;

/** Puts a service in the foreground under the notification id 1, with service types where the platform has them. */
public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    public static void startWithType(Service service, Notification notification, int types) {
        // The three-argument startForeground, which takes service types, exists from API 29 on.
        service.startForeground(1, notification, types);
    }

    public static void start(Service service, Notification notification) {
        service.startForeground(1, notification);
    }
}
