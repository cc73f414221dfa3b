/*
 * Stand-in for the support library's NotificationManagerCompat, handing on to the framework's
 * NotificationManager: a(id, notification) posts, a() tells whether the user allows notifications.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class z {
  private final NotificationManager manager;

  private z(Context context) {
    manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  public static z a(Context context) {
    return new z(context);
  }

  public void a(int id, Notification notification) {
    manager.notify(id, notification);
  }

  public boolean a() {
    return manager.areNotificationsEnabled();
  }
}
