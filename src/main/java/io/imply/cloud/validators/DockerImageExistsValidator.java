/*
 * Checks, as a Bean Validation constraint, that a character sequence names a Docker image that the
 * injected ResourceValidationClient reports as existing. A null value or an absent client passes
 * without a lookup. A failed lookup hands a BAD_ARGUMENT Error to ConstraintValidatorHelper as the
 * dynamic payload and returns false; its MissingDockerImage inner error carries the rejected value
 * under dockerImage.
 */
package io.imply.cloud.validators;

import com.google.inject.Inject;

import io.imply.cloud.model.error.Error;
import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.InnerError;
import io.imply.cloud.util.ResourceValidationClient;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * Validate that a provided docker image exists.
 */
@AllArgsConstructor
@NoArgsConstructor(onConstructor_ = @Inject)
public class DockerImageExistsValidator implements ConstraintValidator<DockerImageExists, CharSequence>
{
  @Inject
  private ResourceValidationClient client;

  @Override
  public boolean isValid(
      final CharSequence value,
      final ConstraintValidatorContext context
  )
  {
    // The all-arguments constructor may be given a null client, and this guard then turns the
    // check into a pass rather than a NullPointerException.
    if (value == null || client == null) {
      // valid if nothing is set or no client is available
      return true;
    }

    if (client.dockerImageExists(value.toString())) {
      return true;
    }
    ConstraintValidatorHelper.setError(Error.builder()
                                            .code(ErrorCode.BAD_ARGUMENT)
                                            .message(String.format("invalid docker image [%s]", value))
                                            .innerError(InnerError.builder()
                                                                  .code("MissingDockerImage")
                                                                  .field("dockerImage", value)
                                                                  .build())
                                            .build(), context);
    return false;
  }
}
