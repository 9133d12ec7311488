package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.collect.ImmutableList;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A version string such as "2024.01", "2023.09.1", "0.21.0" or "1.2.3-SNAPSHOT", ordered the way
 * people read versions. The string is split into numbers and words at '.', '-', '_' and '+' and
 * wherever digits meet letters; the parts are then compared in order, a missing part counting as
 * 0. At each place: pre-release words (alpha, beta, milestone, rc, snapshot, in that order) come
 * first, then 0 or nothing, then any other word (alphabetically, e.g. a hotfix suffix), then
 * positive numbers. So "2023.09-rc1" &lt; "2023.09" = "2023.9.0" &lt; "2023.09-hotfix" &lt;
 * "2023.09.1" &lt; "2024.01". Equal versions may differ in their text; toString gives the text as
 * written, which is also its JSON form (see jackson/ComparableVersionSerializer).
 */
public class ComparableVersion implements Comparable<ComparableVersion>
{
  private static final List<String> PRE_RELEASE_QUALIFIERS = ImmutableList.of("alpha", "beta", "milestone", "rc", "snapshot");

  private static final int CLASS_PRE_RELEASE = 0;
  private static final int CLASS_ZERO = 1;
  private static final int CLASS_OTHER_WORD = 2;
  private static final int CLASS_NUMBER = 3;

  private final String version;
  // Each item is a BigInteger or a lower-case String; trailing zeros are dropped.
  private final List<Object> items;

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public ComparableVersion(String version)
  {
    this.version = version;
    this.items = parse(version);
  }

  private static List<Object> parse(String version)
  {
    final List<Object> items = new ArrayList<>();
    final StringBuilder current = new StringBuilder();
    boolean currentIsDigits = false;
    for (int i = 0; i < version.length(); i++) {
      final char c = version.charAt(i);
      if (c == '.' || c == '-' || c == '_' || c == '+') {
        addItem(items, current, currentIsDigits);
      } else {
        final boolean isDigit = c >= '0' && c <= '9';
        if (current.length() > 0 && isDigit != currentIsDigits) {
          addItem(items, current, currentIsDigits);
        }
        currentIsDigits = isDigit;
        current.append(c);
      }
    }
    addItem(items, current, currentIsDigits);

    while (!items.isEmpty() && classOf(items.get(items.size() - 1)) == CLASS_ZERO) {
      items.remove(items.size() - 1);
    }
    return items;
  }

  private static void addItem(List<Object> items, StringBuilder current, boolean isDigits)
  {
    if (current.length() == 0) {
      return;
    }
    items.add(isDigits ? new BigInteger(current.toString()) : current.toString().toLowerCase(Locale.ROOT));
    current.setLength(0);
  }

  private static int classOf(Object item)
  {
    if (item == null) {
      return CLASS_ZERO;
    }
    if (item instanceof BigInteger) {
      return ((BigInteger) item).signum() == 0 ? CLASS_ZERO : CLASS_NUMBER;
    }
    return PRE_RELEASE_QUALIFIERS.contains(item) ? CLASS_PRE_RELEASE : CLASS_OTHER_WORD;
  }

  private static int compareItems(Object a, Object b)
  {
    final int classA = classOf(a);
    final int classB = classOf(b);
    if (classA != classB) {
      return Integer.compare(classA, classB);
    }
    switch (classA) {
      case CLASS_PRE_RELEASE:
        return Integer.compare(PRE_RELEASE_QUALIFIERS.indexOf(a), PRE_RELEASE_QUALIFIERS.indexOf(b));
      case CLASS_OTHER_WORD:
        return ((String) a).compareTo((String) b);
      case CLASS_NUMBER:
        return ((BigInteger) a).compareTo((BigInteger) b);
      default:
        return 0;
    }
  }

  @Override
  public int compareTo(ComparableVersion other)
  {
    final int length = Math.max(items.size(), other.items.size());
    for (int i = 0; i < length; i++) {
      final int result = compareItems(
          i < items.size() ? items.get(i) : null,
          i < other.items.size() ? other.items.get(i) : null
      );
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }

  /**
   * Equal exactly when compareTo gives 0, so "2023.09" equals "2023.9.0".
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return items.equals(((ComparableVersion) o).items);
  }

  @Override
  public int hashCode()
  {
    return items.hashCode();
  }

  @Override
  public String toString()
  {
    return version;
  }
}
