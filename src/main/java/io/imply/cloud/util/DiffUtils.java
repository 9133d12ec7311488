package io.imply.cloud.util;

import io.imply.cloud.model.Mergeable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DiffUtils
{
  private DiffUtils()
  {
  }

  /**
   * Useful for caller clarity when calling nullIf methods.
   */
  public static <T> T defaultIfNull(T value)
  {
    // Returns the value unchanged, null included. Only the List and Map overloads substitute an
    // empty value.
    return value;
  }

  /**
   * Useful for caller clarity when calling nullIf methods.
   */
  public static <T> List<T> defaultIfNull(List<T> value)
  {
    if (value != null) {
      return value;
    }
    return Collections.emptyList();
  }

  /**
   * Useful for caller clarity when calling nullIf methods.
   */
  public static <K, V> Map<K, V> defaultIfNull(Map<K, V> value)
  {
    if (value != null) {
      return value;
    }
    return Collections.emptyMap();
  }

  /**
   * Returns null if {@code first} is equal to or considered equivalent to {@code second}.
   */
  public static <T> T nullIf(T first, T second)
  {
    return nullIf(first, second, false);
  }

  /**
   * Returns null if {@code first} is equal to or considered equivalent to {@code second}, else {@code defaultIfNull(first)}.
   */
  public static <T> T nullIfElseDefault(T first, T second)
  {
    return nullIf(first, second, true);
  }

  public static <T> T nullIf(T first, T second, boolean defaultValue)
  {
    // Here first is a plain T, so defaultIfNull binds to the generic overload. A null first stays
    // null even when defaultValue is true. Two nulls are equal and give null.
    return Objects.equals(first, second) ? null : (defaultValue ? defaultIfNull(first) : first);
  }

  /**
   * Returns null if {@code first} is equal to or considered equivalent to {@code second}.
   */
  public static <T> List<T> nullIf(List<T> first, List<T> second)
  {
    return nullIf(first, second, false);
  }

  /**
   * Returns null if {@code first} is equal to or considered equivalent to {@code second}, else {@code defaultIfNull(first)}.
   */
  public static <T> List<T> nullIfElseDefault(List<T> first, List<T> second)
  {
    return nullIf(first, second, true);
  }

  /**
   * Returns null if {@code first} is equal to or considered equivalent to {@code second}.
   * Additionally, if {@code second} is null and {@code first} is empty, or {@code first} is null and {@code second} is
   * empty, then {@code null} is returned.
   */
  public static <T> List<T> nullIf(List<T> first, List<T> second, boolean defaultValue)
  {
    if (Objects.equals(first, second)) {
      return null;
    }
    // Null and empty count as equivalent. nullIf(null, []) and nullIf([], null) both return null,
    // while nullIf(["a"], null) returns ["a"].
    if ((first == null) && (second != null) && (second.isEmpty())) {
      return null;
    }
    if ((second == null) && (first != null) && (first.isEmpty())) {
      return null;
    }
    // Reached only when the lists differ. With defaultValue a null first becomes an empty list,
    // e.g. nullIfElseDefault(null, ["a"]) returns [].
    return defaultValue ? defaultIfNull(first) : first;
  }

  /**
   * Returns null if {@code first} is equal to or considered equivalent to {@code second}, otherwise returns {@code first}.
   */
  public static <K, V> Map<K, V> nullIf(Map<K, V> first, Map<K, V> second)
  {
    return nullIf(first, second, false);
  }

  /**
   * Returns null if {@code first} is equal to or considered equivalent to {@code second}, else {@code defaultIfNull(first)}.
   */
  public static <K, V> Map<K, V> nullIfElseDefault(Map<K, V> first, Map<K, V> second)
  {
    return nullIf(first, second, true);
  }

  public static <K, V> Map<K, V> nullIf(Map<K, V> first, Map<K, V> second, boolean defaultValue)
  {
    if (Objects.equals(first, second)) {
      return null;
    }
    // Same null-versus-empty rule as for lists. nullIf(null, {}) returns null.
    if ((first == null) && (second != null) && (second.isEmpty())) {
      return null;
    }
    if ((second == null) && (first != null) && (first.isEmpty())) {
      return null;
    }
    return defaultValue ? defaultIfNull(first) : first;
  }

  /**
   * Returns the diff of {@code first} minus {@code second}, if the diff is not "empty".
   * "Empty" being determined from the diff object's {@code isEmpty()} method, {@code null} is returned.
   */
  public static <T extends Mergeable<T>> T nullIf(Mergeable<T> first, T second)
  {
    return nullIf(first, second, false);
  }

  /**
   * Returns the diff of {@code first} minus {@code second}, if the diff is not "empty", otherwise {@code null}.
   * If {@code first} is null, {@code defaultIfNull(first)} is returned.
   */
  public static <T extends Mergeable<T>> T nullIfElseDefault(Mergeable<T> first, T second)
  {
    return nullIf(first, second, true);
  }

  public static <T extends Mergeable<T>> T nullIf(Mergeable<T> first, T second, boolean defaultValue)
  {
    // With a non-null first, defaultValue has no effect. The result is the merge diff against
    // second, and a null or empty diff becomes null.
    if (first != null) {
      T diff = first.mergeDiff(second);
      return ((diff == null) || diff.isEmpty()) ? null : diff;
    }
    // first is typed Mergeable here, so the generic defaultIfNull is chosen and this returns null
    // whatever defaultValue is.
    return defaultValue ? (T) defaultIfNull(first) : (T) first;
  }
}
