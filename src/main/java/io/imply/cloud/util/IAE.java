/*
 * IllegalArgumentException whose message is built from a format string and arguments by
 * StringUtils.safeFormat; the second constructor also keeps a cause.
 */
package io.imply.cloud.util;

public class IAE extends IllegalArgumentException
{
  private static final long serialVersionUID = -8582181790130217809L;

  public IAE(String formatText, Object... arguments)
  {
    super(StringUtils.safeFormat(formatText, arguments));
  }

  public IAE(Throwable cause, String formatText, Object... arguments)
  {
    super(StringUtils.safeFormat(formatText, arguments), cause);
  }
}
