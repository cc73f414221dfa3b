/*
 * Stand-in for the support library's TaskStackBuilder, handing on to the framework's
 * TaskStackBuilder: a(Class) adds the activity's parent stack, a(Intent) the next intent,
 * a(requestCode, flags) gives the pending intent that starts them.
 */
package android.support.v4.app;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

public class af {
  private final TaskStackBuilder builder;

  private af(Context context) {
    builder = TaskStackBuilder.create(context);
  }

  public static af a(Context context) {
    return new af(context);
  }

  public af a(Class<?> activityClass) {
    builder.addParentStack(activityClass);
    return this;
  }

  public af a(Intent intent) {
    builder.addNextIntent(intent);
    return this;
  }

  public PendingIntent a(int requestCode, int flags) {
    return builder.getPendingIntent(requestCode, flags);
  }
}
