/*
 * Unchecked exception with no message or cause.
 */
package io.imply.cloud.exception;

public class NotModifiedException extends RuntimeException
{
  private static final long serialVersionUID = 3253995440798231156L;
}
