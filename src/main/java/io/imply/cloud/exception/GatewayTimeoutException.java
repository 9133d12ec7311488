package io.imply.cloud.exception;

/**
 * Thrown when an upstream server does not answer in time; answered with 504.
 */
public class GatewayTimeoutException extends RuntimeException
{
  private static final long serialVersionUID = 7731902694823915017L;

  public GatewayTimeoutException(final String message, final Throwable t)
  {
    super(message, t);
  }
}
