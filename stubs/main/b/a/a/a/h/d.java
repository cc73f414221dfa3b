/*
 * Stand-in for the logging back end's event (obfuscated logback ILoggingEvent): b() the level,
 * c() the formatted message.
 */
package b.a.a.a.h;

import b.a.a.a.b_2;

public class d {
  private final b_2 level;
  private final String message;

  public d(b_2 level, String message) {
    this.level = level;
    this.message = message;
  }

  public b_2 b() {
    return level;
  }

  public String c() {
    return message;
  }
}
