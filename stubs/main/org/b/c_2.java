/*
 * Stand-in for the logging facade's logger (obfuscated slf4j Logger). Each method is one level:
 * a trace, b debug, c warn, d info, e error, f info, g warn. "{}" in the message is replaced by
 * the arguments in order; a Throwable argument is printed with toString().
 */
package org.b;

import android.util.Log;

import b.a.a.a.b_2;

public class c_2 {
  private final String tag;
  private final b.a.a.a.b.a_2 context;

  c_2(String tag, b.a.a.a.b.a_2 context) {
    this.tag = tag;
    this.context = context;
  }

  public void a(String format, Object... args) { log(b_2.a, Log.VERBOSE, format, args); }
  public void b(String format, Object... args) { log(b_2.b, Log.DEBUG, format, args); }
  public void c(String format, Object... args) { log(b_2.h, Log.WARN, format, args); }
  public void d(String format, Object... args) { log(b_2.c, Log.INFO, format, args); }
  public void e(String format, Object... args) { log(b_2.i, Log.ERROR, format, args); }
  public void f(String format, Object... args) { log(b_2.c, Log.INFO, format, args); }
  public void g(String format, Object... args) { log(b_2.h, Log.WARN, format, args); }

  private void log(b_2 level, int priority, String format, Object[] args) {
    String message = format(format, args);
    Log.println(priority, tag, message);
    context.a(new b.a.a.a.h.d(level, message));
  }

  static String format(String format, Object[] args) {
    if (format == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder();
    int start = 0;
    int arg = 0;
    int at;
    while (args != null && arg < args.length && (at = format.indexOf("{}", start)) >= 0) {
      sb.append(format, start, at).append(args[arg++]);
      start = at + 2;
    }
    return sb.append(format.substring(start)).toString();
  }
}
