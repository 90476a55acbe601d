package a.a.a.a.a;

/**
 * A hardware id; {@code a} is "" when there is none.
 */
public final class f {
  public final String a;

  public f(String a) {
    this.a = a == null ? "" : a;
  }
}
