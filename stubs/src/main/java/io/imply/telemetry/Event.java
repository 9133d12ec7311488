// Stand-in replacement for the telemetry library, written from its callers in this project (the
// library itself is not published in any registry).
package io.imply.telemetry;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Something sent to an {@link Emitter}.
 */
public interface Event
{
  /**
   * Joins the name and the non-null, non-empty parts with dots, like MetricRegistry.name; e.g.
   * ("a", "b", null, "c") gives "a.b.c".
   */
  static String name(String name, String... names)
  {
    return Stream.concat(Stream.of(name), names == null ? Stream.empty() : Arrays.stream(names))
                 .filter(Objects::nonNull)
                 .filter(part -> !part.isEmpty())
                 .collect(Collectors.joining("."));
  }
}
