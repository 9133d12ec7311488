/*
 * Unchecked exception taking a plain message, optionally with a cause kept for chained stack
 * traces.
 */
package io.imply.cloud.exception;

public class StagedOperationException extends RuntimeException
{
  private static final long serialVersionUID = -2407151463990017749L;

  public StagedOperationException(final String message)
  {
    super(message);
  }

  public StagedOperationException(final String message, final Throwable t)
  {
    super(message, t);
  }
}
