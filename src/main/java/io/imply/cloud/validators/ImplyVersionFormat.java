package io.imply.cloud.validators;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated string must be an Imply version, starting with digits, a dot and digits.
 * Checked by {@link ImplyVersionFormatValidator}; a null value is valid.
 */
@Documented
@Constraint(validatedBy = ImplyVersionFormatValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ImplyVersionFormat
{
  String message() default "Imply Version must be formatted with the year and month eg:[2023.03*]";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
