/*
 * Stand-in for the logging back end's context (obfuscated logback LoggerContext): keeps the
 * appenders added to it and passes every logged event to each of them.
 */
package b.a.a.a.b;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import b.a.a.a.h.d;
import b.a.a.b.b_2;

public class a_2 {
  private final List<b_2<d>> appenders = new CopyOnWriteArrayList<b_2<d>>();

  public void a(b_2<d> appender) {
    appenders.add(appender);
  }

  public void a(d event) {
    for (b_2<d> appender : appenders) {
      appender.b(event);
    }
  }
}
