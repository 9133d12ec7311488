/*
 * Checks ComparableVersion's ordering, equality and hash against a list written in ascending
 * order. The list is shuffled, sorted through compareTo and turned back into text, so toString
 * must return each version as it was given.
 */
package io.imply.cloud.model;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class ComparableVersionTest
{
  @Test
  public void testOrdering()
  {
    // Numbers compare by value, so 0.9.2 < 0.21.0. Qualifiers alpha, beta, rc and snapshot sort
    // before the bare release, and hotfix sorts after it, as with 3.0 and 3.0.0-hotfix.
    final List<String> ordered = Arrays.asList(
        "0.9.2",
        "0.21.0",
        "2.9.17",
        "3.0.0-alpha",
        "3.0.0-beta2",
        "3.0.0-rc1",
        "3.0.0-snapshot",
        "3.0",
        "3.0.0-hotfix",
        "3.0.1",
        "2023.09-rc1",
        "2023.09",
        "2023.09-hotfix",
        "2023.09.1",
        "2023.10",
        "2024.01"
    );
    final List<ComparableVersion> shuffled = ordered.stream().map(ComparableVersion::new).collect(Collectors.toList());
    Collections.shuffle(shuffled);
    final List<ComparableVersion> sorted = new ArrayList<>(shuffled);
    Collections.sort(sorted);
    assertEquals(ordered, sorted.stream().map(ComparableVersion::toString).collect(Collectors.toList()));

    // Leading zeros and trailing zero segments don't count: "2023.09" equals "2023.9.0", and the
    // hash codes must agree with that.
    assertEquals(new ComparableVersion("2023.09"), new ComparableVersion("2023.9.0"));
    assertEquals(new ComparableVersion("2023.09").hashCode(), new ComparableVersion("2023.9.0").hashCode());
    assertEquals(0, new ComparableVersion("3.0.0").compareTo(new ComparableVersion("3")));
  }
}
