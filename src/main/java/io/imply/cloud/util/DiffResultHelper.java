/*
 * Queries a commons-lang3 DiffResult by field name: whether any diffs remain once named fields are
 * ignored, fetching the first diff for a field, and testing whether fields appear.
 */
package io.imply.cloud.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffResult;

public class DiffResultHelper
{
  public static boolean isEmpty(DiffResult<?> diffs, List<String> ignore)
  {
    // Converts the list to an array for the varargs overload.
    return isEmpty(diffs, ignore.stream().toArray(String[]::new));
  }

  public static boolean isEmpty(DiffResult<?> diffs, String... ignore)
  {
    // With no ignore names given, nothing is filtered, so the result is true only when there are
    // no diffs at all.
    List<Diff<?>> filteredDiffs = diffs.getDiffs().stream()
                                       .filter(diff -> !Arrays.stream(ignore).anyMatch(x -> x.equals(diff.getFieldName())))
                                       .collect(Collectors.toList());
    return filteredDiffs.isEmpty();
  }

  public static <T> Diff<T> get(DiffResult<?> diffs, String fieldName)
  {
    // Returns the first diff whose field name matches, or null if none does. The cast to Diff<T>
    // is unchecked.
    return (Diff<T>) diffs.getDiffs().stream()
                       .filter(diff -> fieldName.equals(diff.getFieldName()))
                       .findFirst()
                       .orElse(null);
  }

  public static boolean contains(DiffResult<?> diffs, String fieldName)
  {
    return diffs.getDiffs().stream()
                           .anyMatch(diff -> fieldName.equals(diff.getFieldName()));
  }

  public static boolean containsAny(DiffResult<?> diffs, String... fieldNames)
  {
    return containsAny(diffs, Arrays.asList(fieldNames));
  }

  public static boolean containsAny(DiffResult<?> diffs, List<String> fieldNames)
  {
    // Matches use List.contains, which compares names with equals.
    return diffs.getDiffs().stream()
                .anyMatch(diff -> fieldNames.contains(diff.getFieldName()));
  }

}
