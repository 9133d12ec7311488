package io.imply.cloud.validators;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated string must be an ISO-8601 period or "forever".
 * Checked by {@link RetentionPeriodFormatValidator}; a null value is valid.
 */
@Documented
@Constraint(validatedBy = RetentionPeriodFormatValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RetentionPeriodFormat
{
  String message() default "invalid retention period format, must be a valid ISO-8601 period or 'forever'";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
