/*
 * Validation exception carrying a set of constraint violations; its message is "Issues were found:
 * " followed by each violation's message joined with " / ", and Lombok generates the getter.
 */
package io.imply.cloud.exception;

import io.imply.cloud.model.ImplyConstraintViolation;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class ImplyViolationException extends javax.validation.ValidationException
{
  private static final long serialVersionUID = -3189929029642732806L;

  private final Set<ImplyConstraintViolation> constraintViolations;

  public ImplyViolationException(final Set<? extends ImplyConstraintViolation> constraintViolations)
  {
    super(toString(constraintViolations));
    // Copied into a new HashSet so later changes to the caller's set do not alter the stored
    // violations.
    this.constraintViolations = new HashSet<>(constraintViolations);
  }

  private static String toString(final Set<? extends ImplyConstraintViolation> constraintViolations)
  {
    final String violations = constraintViolations.stream()
                                                  .map(ImplyConstraintViolation::getMessage)
                                                  .collect(Collectors.joining(" / "));
    return String.format("Issues were found: %s", violations);
  }
}
