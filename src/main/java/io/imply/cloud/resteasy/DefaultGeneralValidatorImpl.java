/*
 * Gives RESTEasy's validation a Validator handed in at construction, and falls back to the
 * superclass's own lookup only when that Validator is null. The factory and executable-validation
 * settings pass straight to the superclass; getValidator is the only behaviour changed.
 */
package io.imply.cloud.resteasy;

import java.util.Set;

import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.validation.executable.ExecutableType;

import org.jboss.resteasy.plugins.validation.GeneralValidatorImpl;
import org.jboss.resteasy.spi.HttpRequest;

public class DefaultGeneralValidatorImpl extends GeneralValidatorImpl
{
  private final Validator validator;
  public DefaultGeneralValidatorImpl(Validator validator, final ValidatorFactory validatorFactory,
                                     final boolean isExecutableValidationEnabled,
                                     final Set<ExecutableType> defaultValidatedExecutableTypes)
  {
    super(validatorFactory, isExecutableValidationEnabled, defaultValidatedExecutableTypes);
    this.validator = validator;
  }

  @Override
  protected Validator getValidator(HttpRequest request)
  {
    if (validator == null) {
      return super.getValidator(request);
    }
    return validator;
  }
}
