// Stand-in replacement for the telemetry library, written from its callers in this project (the
// library itself is not published in any registry).
package io.imply.telemetry;

/**
 * Well-known attribute keys of telemetry events.
 */
public final class Attribute
{
  public static final String ORGANIZATION_ID = "organization_id";
  public static final String PROJECT_ID = "project_id";

  private Attribute()
  {
  }
}
