/*
 * Unchecked exception whose message names the entity's simple class name and id, e.g. "Cluster
 * [abc] already exists".
 */
package io.imply.cloud.exception;

public class AlreadyExistsException extends RuntimeException
{
  private static final long serialVersionUID = -3357754845436553296L;
  private static final String MESSAGE = "%s [%s] already exists";

  public AlreadyExistsException(final Class<?> entity, final String id)
  {
    super(String.format(MESSAGE, entity.getSimpleName(), id));
  }
}
