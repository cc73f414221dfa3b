/*
 * Stand-in for the logging back end's appender base (obfuscated logback AppenderBase): b(event)
 * hands each event to the subclass's a(event).
 */
package b.a.a.b;

public abstract class b_2<E> {
  protected abstract void a(E event);

  public void b(E event) {
    a(event);
  }
}
