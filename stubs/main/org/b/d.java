/*
 * Stand-in for the logging facade's logger factory (obfuscated slf4j LoggerFactory): hands out
 * loggers that write to android.util.Log and pass each event to the shared logging context.
 */
package org.b;

public class d {
  private static final b.a.a.a.b.a_2 context = new b.a.a.a.b.a_2();

  public static c_2 a(Class<?> clazz) {
    return new c_2(clazz.getSimpleName(), context);
  }

  /** The shared logging context that appenders are added to. */
  public static b.a.a.a.b.a_2 a() {
    return context;
  }
}
