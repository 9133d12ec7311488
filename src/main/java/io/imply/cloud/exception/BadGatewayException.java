package io.imply.cloud.exception;

/**
 * Thrown when an upstream server cannot be contacted; answered with 502.
 */
public class BadGatewayException extends RuntimeException
{
  private static final long serialVersionUID = -2905368237746125194L;

  public BadGatewayException(final String message)
  {
    super(message);
  }
}
