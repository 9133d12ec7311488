/*
 * Turns a RESTEasy bean-validation failure into a 400 response with an ErrorResponse. The response
 * has a top-level BAD_ARGUMENT error and one detail for each violation. A detail is either an
 * Error that the validator attached as a Hibernate dynamic payload, or one built from the
 * violation message with a code derived from the constraint annotation's type. useLegacyError() is
 * not consulted.
 */
package io.imply.cloud.server.jetty.mapper;

import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;

import java.lang.annotation.Annotation;

import javax.validation.ConstraintViolation;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.hibernate.validator.engine.HibernateConstraintViolation;
import org.jboss.resteasy.api.validation.ResteasyViolationException;

@Provider
public class ResteasyViolationExceptionMapper extends BaseExceptionMapper<ResteasyViolationException>
{

  @Override
  protected Response innerToResponse(final ResteasyViolationException exception, final String requestId)
  {
    io.imply.cloud.model.error.Error.Builder error = io.imply.cloud.model.error.Error.builder()
                                                                                     .code(ErrorCode.BAD_ARGUMENT)
                                                                                     .message("Request contains invalid arguments");
    exception.getConstraintViolations().forEach(v -> {
      // Per the Bean Validation contract, unwrap throws when the provider cannot unwrap to this
      // type. Each violation must therefore come from Hibernate Validator.
      HibernateConstraintViolation<?> cv = v.unwrap(HibernateConstraintViolation.class);
      io.imply.cloud.model.error.Error payload = cv.getDynamicPayload(io.imply.cloud.model.error.Error.class);

      // A payload of type Error set by a constraint validator is used exactly as given and takes
      // precedence over the derived detail.
      if (payload != null) {
        error.detail(payload);
      } else {
        error.detail(getError(v));
      }
    });

    return Response.status(Response.Status.BAD_REQUEST)
                   .entity(ErrorResponse.of(error.build()))
                   .build();
  }

  private io.imply.cloud.model.error.Error getError(ConstraintViolation<?> constraintViolation)
  {
    Annotation annotation = constraintViolation.getConstraintDescriptor().getAnnotation();
    return io.imply.cloud.model.error.Error.builder()
                                           .code(getErrorCode(annotation))
                                           .message(constraintViolation.getMessage())
                                           .build();
  }

  private ErrorCode getErrorCode(Annotation constraint)
  {
    Class<? extends Annotation> annotationType = constraint.annotationType();

    // Matching uses exact class equality, so a @Min violation yields MIN_VALUE_EXCEEDED. @Size, or
    // a custom annotation composed from @Max, falls through to BAD_ARGUMENT.
    if (Max.class.equals(annotationType)) {
      return ErrorCode.MAX_VALUE_EXCEEDED;
    }

    if (Min.class.equals(annotationType)) {
      return ErrorCode.MIN_VALUE_EXCEEDED;
    }

    if (NotNull.class.equals(annotationType)) {
      return ErrorCode.NULL_VALUE;
    }

    return ErrorCode.BAD_ARGUMENT;
  }
}
