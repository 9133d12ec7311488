/*
 * Validates a project plan name against the keys of the project size map held by the injected
 * RefreshableConstants, with the literal custom also accepted. Null is treated as valid. A name
 * outside the map produces a BAD_ARGUMENT Error, attached as the dynamic payload, and a false
 * result; its InvalidProjectPlan inner error lists the accepted keys under plans.
 */
package io.imply.cloud.validators;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.model.error.Error;
import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.InnerError;

import java.util.Set;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PROTECTED)
@NoArgsConstructor(onConstructor_ = @Inject)
public class ProjectPlanNameValidator implements ConstraintValidator<ProjectPlanName, CharSequence>
{
  @Inject
  private RefreshableConstants refreshableConstants;

  @Override
  public boolean isValid(
      final CharSequence value,
      final ConstraintValidatorContext context
  )
  {
    if (value == null) {
      // valid when the project plan name is null
      return true;
    }

    if (value.equals("custom")) {
      return true;
    }

    // The map is fetched on every call rather than cached, so validation reflects whatever the
    // constants object returns at that moment.
    Set<String> keys = refreshableConstants.getProjectSizeMap().keySet();
    if (keys.contains(value)) {
      return true;
    }
    ConstraintValidatorHelper.setError(Error.builder()
                                            .code(ErrorCode.BAD_ARGUMENT)
                                            .message(String.format("invalid project plan [%s]", value))
                                            .innerError(InnerError.builder()
                                                                  .code("InvalidProjectPlan")
                                                                  .field("plans", keys)
                                                                  .build())
                                            .build(), context);
    return false;
  }
}
