package io.imply.cloud.validators;

import io.imply.cloud.model.error.Error;

import javax.validation.ConstraintValidatorContext;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;

/**
 * Attach an error as the dynamic payload of the constraint validator context
 */
public class ConstraintValidatorHelper
{
  /**
   * The context must unwrap to Hibernate Validator's own type; unwrap throws a ValidationException
   * otherwise.
   */
  static void setError(
      final Error error,
      final ConstraintValidatorContext context
  )
  {
    HibernateConstraintValidatorContext hibernateContext = context.unwrap(HibernateConstraintValidatorContext.class);
    // Only adds the payload; the default violation and message are still reported.
    hibernateContext.withDynamicPayload(error);
  }
}
