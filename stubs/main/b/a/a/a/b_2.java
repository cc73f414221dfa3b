/*
 * Stand-in for the logging back end's level (obfuscated logback Level): a ordered by severity,
 * a(level) tells whether this level is at least the given one.
 */
package b.a.a.a;

public class b_2 {
  public static final b_2 a = new b_2(5000);   // trace
  public static final b_2 b = new b_2(10000);  // debug
  public static final b_2 c = new b_2(20000);  // info
  public static final b_2 h = new b_2(30000);  // warn
  public static final b_2 i = new b_2(40000);  // error

  private final int severity;

  private b_2(int severity) {
    this.severity = severity;
  }

  public boolean a(b_2 other) {
    return severity >= other.severity;
  }
}
