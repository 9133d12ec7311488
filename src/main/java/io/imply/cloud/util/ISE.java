/*
 * IllegalStateException whose message is built from a format string and arguments by
 * StringUtils.safeFormat; the second constructor also keeps a cause.
 */
package io.imply.cloud.util;

public class ISE extends IllegalStateException
{
  private static final long serialVersionUID = -3708339570431111652L;

  public ISE(String formatText, Object... arguments)
  {
    super(StringUtils.safeFormat(formatText, arguments));
  }

  public ISE(Throwable cause, String formatText, Object... arguments)
  {
    super(StringUtils.safeFormat(formatText, arguments), cause);
  }
}
