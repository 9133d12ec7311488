package io.imply.cloud.validators;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated string must name a docker image that exists.
 * Checked by {@link DockerImageExistsValidator}; a null value is valid.
 */
@Documented
@Constraint(validatedBy = DockerImageExistsValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DockerImageExists
{
  String message() default "docker image does not exist";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
