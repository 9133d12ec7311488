package io.imply.cloud.validators;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated string must be "custom" or the name of a known project plan.
 * Checked by {@link ProjectPlanNameValidator}; a null value is valid.
 */
@Documented
@Constraint(validatedBy = ProjectPlanNameValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ProjectPlanName
{
  String message() default "invalid project plan";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
