/*
 * Lets Bean Validation get each ConstraintValidator from the Guice injector, so validators can
 * receive injected fields and constructor arguments.
 */
package io.imply.cloud.resteasy;

import com.google.inject.Injector;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorFactory;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class GuiceConstraintValidatorFactory implements ConstraintValidatorFactory
{
  @Inject
  private final Injector injector;

  @Override
  public <T extends ConstraintValidator<?, ?>> T getInstance(final Class<T> key)
  {
    return injector.getInstance(key);
  }

  /**
   * Does nothing, so any cleanup of validator instances is left to Guice.
   */
  @Override
  public void releaseInstance(final ConstraintValidator<?, ?> instance)
  {
  }
}
