/*
 * Stand-in for the support library's NotificationCompat: d is the notification builder and c_2
 * the big-text style, each handing on to android.app.Notification.Builder (with the channel id)
 * and Notification.BigTextStyle.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class w {
  public static class d {
    private final Notification.Builder builder;

    public d(Context context, String channelId) {
      builder = new Notification.Builder(context, channelId);
    }

    /** Priority. */
    public d b(int priority) {
      builder.setPriority(priority);
      return this;
    }

    /** Title. */
    public d a(CharSequence title) {
      builder.setContentTitle(title);
      return this;
    }

    /** Text. */
    public d b(CharSequence text) {
      builder.setContentText(text);
      return this;
    }

    /** Small icon. */
    public d a(int icon) {
      builder.setSmallIcon(icon);
      return this;
    }

    /** Large icon. */
    public d a(Bitmap icon) {
      builder.setLargeIcon(icon);
      return this;
    }

    /** Tap intent. */
    public d a(PendingIntent intent) {
      builder.setContentIntent(intent);
      return this;
    }

    /** Ticker text. */
    public d d(CharSequence ticker) {
      builder.setTicker(ticker);
      return this;
    }

    /** Auto-cancel on tap. */
    public d a(boolean autoCancel) {
      builder.setAutoCancel(autoCancel);
      return this;
    }

    /** Sound. */
    public d a(Uri sound) {
      builder.setSound(sound);
      return this;
    }

    /** Style. */
    public d a(c_2 style) {
      builder.setStyle(style.style);
      return this;
    }

    /** Time shown. */
    public d a(long when) {
      builder.setWhen(when).setShowWhen(true);
      return this;
    }

    /** Build. */
    public Notification a() {
      return builder.build();
    }
  }

  public static class c_2 {
    final Notification.BigTextStyle style = new Notification.BigTextStyle();

    /** Big text. */
    public c_2 b(CharSequence text) {
      style.bigText(text);
      return this;
    }

    /** Big content title. */
    public c_2 a(CharSequence title) {
      style.setBigContentTitle(title);
      return this;
    }
  }
}
