package io.imply.cloud.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

/**
 * The project's own string helpers (formatting that never throws, slash stripping, domain-name
 * derivation, message joining). Not to be confused with commons-lang3's StringUtils.
 */
public class StringUtils
{
  public static final String UTF8_STRING = StandardCharsets.UTF_8.name();

  /**
   * String.format that never throws on a bad pattern or mismatched arguments: the message is then
   * returned as is, followed by the arguments, e.g. "rate 100% [5]".
   */
  public static String safeFormat(String message, Object... formatArgs)
  {
    try {
      return String.format(message, formatArgs);
    }
    catch (IllegalFormatException e) {
      if (formatArgs == null || formatArgs.length == 0) {
        return message;
      }
      return message + " " + Arrays.toString(formatArgs);
    }
  }

  /**
   * Derives a domain label from a free-form name: lower case, every run of characters other than
   * a-z and 0-9 becomes one "-", and leading or trailing "-" are dropped. "Acme Corp." gives
   * "acme-corp". Null gives null.
   */
  public static String sanitizeDomainName(String name)
  {
    if (name == null) {
      return null;
    }
    return stripLeadingAndTrailingChars('-', name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"));
  }

  /**
   * Removes every leading and trailing occurrence of c: ('/', "//a/b/") gives "a/b". Null gives null.
   */
  public static String stripLeadingAndTrailingChars(char c, String s)
  {
    return org.apache.commons.lang3.StringUtils.strip(s, String.valueOf(c));
  }

  public static String stripLeadingAndTrailingSlashes(String s)
  {
    return stripLeadingAndTrailingChars('/', s);
  }

  /**
   * Removes every trailing "/": "hdfs://nn/druid//" gives "hdfs://nn/druid". Null gives null.
   */
  public static String stripTrailingSlashes(String s)
  {
    return org.apache.commons.lang3.StringUtils.stripEnd(s, "/");
  }

  /**
   * Locale-independent upper case (Locale.ROOT), so enum lookups do not depend on the JVM's
   * default locale. Null gives null.
   */
  public static String toUpperCase(String s)
  {
    return s == null ? null : s.toUpperCase(Locale.ROOT);
  }

  /**
   * Joins as prose: "a", "a and b", "a, b, and c". An empty collection gives "".
   */
  public static String joinWithOxfordComma(Collection<String> items)
  {
    final List<String> list = new ArrayList<>(items);
    switch (list.size()) {
      case 0:
        return "";
      case 1:
        return list.get(0);
      case 2:
        return list.get(0) + " and " + list.get(1);
      default:
        return String.join(", ", list.subList(0, list.size() - 1)) + ", and " + list.get(list.size() - 1);
    }
  }

  /**
   * Wraps each item in Markdown bold markers ("**item**"), keeping the collection's order.
   */
  public static List<String> markdownBold(Collection<String> items)
  {
    final List<String> bolded = new ArrayList<>(items.size());
    for (String item : items) {
      bolded.add("**" + item + "**");
    }
    return bolded;
  }
}
