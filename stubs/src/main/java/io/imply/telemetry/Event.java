// Stand-in replacement for the telemetry library, written from its callers in this project (the
// library itself is not published in any registry).
package io.imply.telemetry;

import com.codahale.metrics.MetricRegistry;

/**
 * Something sent to an {@link Emitter}.
 */
public interface Event
{
  /**
   * Joins the name and the non-null, non-empty parts with dots, as MetricRegistry.name does; e.g.
   * ("a", "b", null, "c") gives "a.b.c".
   */
  static String name(String name, String... names)
  {
    return MetricRegistry.name(name, names);
  }
}
