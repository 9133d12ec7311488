// Stand-in replacement for the telemetry library, written from its callers in this project (the
// library itself is not published in any registry).
package io.imply.telemetry;

/**
 * Telemetry sink.
 */
public interface Emitter
{
  void emit(Event event);
}
