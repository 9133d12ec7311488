/*
 * Acts as a JAX-RS provider that hands RESTEasy a GeneralValidator whose constraint validators are
 * built through Guice. The constructor builds one Validator from the default factory with a
 * GuiceConstraintValidatorFactory, so constraint validators can take injected dependencies. Each
 * getContext call then reads the default provider's bootstrap settings and wraps that shared
 * Validator in a DefaultGeneralValidatorImpl.
 */
package io.imply.cloud.resteasy;

import com.google.inject.Inject;
import com.google.inject.Injector;

import io.imply.cloud.util.Logger;

import java.util.Set;

import javax.validation.BootstrapConfiguration;
import javax.validation.Configuration;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.validation.executable.ExecutableType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.spi.validation.GeneralValidator;

@Provider
public class GeneralValidatorContextResolver implements ContextResolver<GeneralValidator>
{
  private static final Logger log = Logger.from(GeneralValidatorContextResolver.class);
  private final Validator validator;

  @Inject
  public GeneralValidatorContextResolver(Injector injector)
  {
    this.validator = getValidator(injector);
  }

  /**
   * usingContext() derives a Validator from the default factory but replaces how
   * ConstraintValidator instances are created; the factory's other settings stay as they are.
   */
  private Validator getValidator(Injector injector)
  {
    log.info("Creating hibernate validator");
    ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
    return factory.usingContext()
                  .constraintValidatorFactory(new GuiceConstraintValidatorFactory(injector))
                  .getValidator();
  }

  @Override
  public GeneralValidator getContext(Class<?> type)
  {
    // Bootstrap settings are read again on every call, so executable-validation flags follow the
    // default provider's configuration.
    Configuration<?> config = Validation.byDefaultProvider().configure();
    BootstrapConfiguration bootstrapConfiguration = config.getBootstrapConfiguration();
    final boolean isExecutableValidationEnabled = bootstrapConfiguration.isExecutableValidationEnabled();
    final Set<ExecutableType> defaultValidatedExecutableTypes = bootstrapConfiguration.getDefaultValidatedExecutableTypes();
    // This fresh factory only feeds the superclass; while the stored validator is non-null,
    // DefaultGeneralValidatorImpl returns that Guice-backed validator instead of one from this
    // factory.
    ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
    return new DefaultGeneralValidatorImpl(validator, factory, isExecutableValidationEnabled, defaultValidatedExecutableTypes);
  }
}
