// Stand-in replacement for the telemetry library, written from its callers in this project (the
// library itself is not published in any registry).
package io.imply.telemetry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emitter that writes each event to the log at INFO.
 */
public class LoggingEmitter implements Emitter
{
  private static final Logger log = LoggerFactory.getLogger(LoggingEmitter.class);

  @Override
  public void emit(Event event)
  {
    log.info("Event: {}", event);
  }
}
