package io.imply.cloud.exception;

/**
 * Thrown when the caller may not perform the request; answered with 403. Without a message the
 * mapper uses its generic text.
 */
public class AccessDeniedException extends RuntimeException
{
  private static final long serialVersionUID = 5140726378473162518L;

  public AccessDeniedException()
  {
    super();
  }

  public AccessDeniedException(final String message)
  {
    super(message);
  }
}
