package a.a.a.a.a;

/**
 * A hardware id; {@code value} is "" when there is none.
 */
public final class HardwareId {
  public final String value;

  public HardwareId(String value) {
    this.value = value == null ? "" : value;
  }
}
