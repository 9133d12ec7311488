/*
 * Accepts a character sequence only if it starts with two dot-separated digit runs, as the
 * ImplyVersionFormat constraint requires; null passes. A mismatch records a BAD_ARGUMENT Error as
 * the dynamic payload and returns false; its InvalidVersion inner error holds the value under
 * version.
 */
package io.imply.cloud.validators;

import com.google.inject.Inject;

import io.imply.cloud.model.error.Error;
import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.InnerError;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validate that a provided implyVersion matches with the expected format.
 */
public class ImplyVersionFormatValidator implements ConstraintValidator<ImplyVersionFormat, CharSequence>
{
  /**
   * The pattern is anchored and applied with matches, so the whole input counts: 2023.03-rc1
   * passes, while 2023, v2023.03 and .03 fail. The trailing dot does not match line terminators,
   * so a value containing a newline also fails.
   */
  private static final Pattern IMPLY_VERSION_FORMAT = Pattern.compile("^(?<date>[0-9]+\\.[0-9]+).*$");

  @Inject
  public ImplyVersionFormatValidator()
  {
  }

  @Override
  public boolean isValid(
      final CharSequence value,
      final ConstraintValidatorContext context
  )
  {
    if (value == null) {
      // valid if nothing is set
      return true;
    }
    final Matcher versionMatcher = IMPLY_VERSION_FORMAT.matcher(value);
    if (versionMatcher.matches()) {
      return true;
    }
    ConstraintValidatorHelper.setError(Error.builder()
                                            .code(ErrorCode.BAD_ARGUMENT)
                                            .message(String.format(
                                                "Imply Version must be formatted with the year and month eg:[2023.03*]"))
                                            .innerError(InnerError.builder()
                                                                  .code("InvalidVersion")
                                                                  .field("version", value)
                                                                  .build())
                                            .build(), context);
    return false;
  }
}
