/*
 * Accepts a retention period that is either the literal forever or text that Joda-Time's
 * Period.parse can read as an ISO-8601 period; null also passes. Parsing serves only as a check,
 * and its result is discarded. Any exception from parsing becomes a BAD_ARGUMENT Error, attached
 * as the dynamic payload, and the method returns false; the Error's InvalidRetentionPeriod inner
 * error carries the value.
 */
package io.imply.cloud.validators;

import io.imply.cloud.model.error.Error;
import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.InnerError;

import javax.inject.Inject;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.joda.time.Period;

/**
 * Validate input as an ISO-8601 period or "forever".
 */
public class RetentionPeriodFormatValidator implements ConstraintValidator<RetentionPeriodFormat, CharSequence>
{

  @Inject
  public RetentionPeriodFormatValidator()
  {
  }

  @Override
  public boolean isValid(
      final CharSequence value,
      final ConstraintValidatorContext context
  )
  {
    if (value == null) {
      // valid when retention period is null
      return true;
    }
    // This is checked before parsing because forever is not a period string and would otherwise
    // land in the catch branch.
    if ("forever".equals(value.toString())) {
      return true;
    }
    try {
      // For example, P30D and PT12H parse, while 30d throws.
      Period.parse(value.toString());
      return true;
    } catch (Exception e) {
      ConstraintValidatorHelper.setError(Error.builder()
                                              .code(ErrorCode.BAD_ARGUMENT)
                                              .message(String.format(
                                                  "invalid retention period format, must be a valid ISO-8601 period or '%s'",
                                                  "forever"
                                              ))
                                              .innerError(InnerError.builder()
                                                                    .code("InvalidRetentionPeriod")
                                                                    .field("retentionPeriod", value)
                                                                    .build())
                                              .build(), context);
      return false;
    }
  }
}
