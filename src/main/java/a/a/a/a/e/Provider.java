package a.a.a.a.e;

/**
 * Supplies a value when asked.
 */
public interface Provider<T> {
  T get();
}
