/*
 * Runs the base Notice handling inside a catch-all that records failures instead of rethrowing
 * them. On any exception it writes the subclass's getExceptionState for the current info, then
 * posts a failure notification whose source and text depend on the exception type. The base handle
 * is called with true so the thread-local request context survives into the catch block, and this
 * class clears it itself afterwards. Subclasses can also call postNotificationAndSetFailureState
 * to record a failure without throwing.
 */
package io.imply.cloud.manager.notice;

import io.imply.cloud.exception.StagedOperationException;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Notification;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ThreadLocalContext;

import software.amazon.awssdk.awscore.exception.AwsServiceException;

/**
 * Notice that wraps most of the code in #handle in a try/catch that updates the Entity's
 * State and posts an appropriate notification. Most consumers should start with this class
 * instead of just {@link Notice}.
 */
public abstract class ExceptionHandlingNotice extends Notice
{

  private static final Logger log = new Logger(ExceptionHandlingNotice.class);

  public ExceptionHandlingNotice(
      ManagerToolbox toolbox,
      EntityType expectedEntityType
  )
  {
    super(toolbox, expectedEntityType);
  }

  @Override
  public final void handle()
  {
    // This call sits outside the try, so a missing info escapes to the caller rather than being
    // recorded, since recording needs info.
    validate();

    try {
      super.handle(true);
    }
    catch (Exception e) {
      // The exception state is written first, for every exception type.
      entityStateDataManager.insert(info, Info.builder().withState(getExceptionState()).build());
      if (e instanceof AwsServiceException) {
        addFailureNotification(
            Notification.Source.AWS,
            formatAwsServiceExceptionMessage((AwsServiceException) e)
        );
      } else if (e instanceof StagedOperationException) {
        // For example, a message "stage failed" with request id r1 is posted as "stage failed
        // (ref: r1)".
        addFailureNotification("%s (ref: %s)", e.getMessage(), getRequestId());
      } else {
        // With message "boom" off-prem, this posts "Unable to complete operation, please contact
        // support [boom] (ref: r1)", and a null message drops the bracketed part.
        log.error(e, "Unhandled exception, ref: %s", getRequestId());
        addFailureNotification(
            "%s%s (ref: %s)",
            toolbox.isOnPrem() ? "Unexpected error" : "Unable to complete operation, please contact support",
            e.getMessage() == null ? "" : String.format(" [%s]", e.getMessage()),
            getRequestId()
        );
      }
    }
    finally {
      // Runs after the swallowed failure too, since the base handle was told to skip clearing.
      ThreadLocalContext.clear();
    }
  }

  /**
   * Get the sub-state that the entity should be marked as in entity state upon encountering an exception causing
   * completion of this notice
   */
  protected abstract State getExceptionState();

  /**
   * Records a failure without an exception, picking warning or critical from getFailureStatus and
   * always using the MANAGER source.
   */
  protected void postNotificationAndSetFailureState(
      String message,
      Object... objects
  )
  {
    log.warn(message, objects);
    entityStateDataManager.insert(info, Info.builder().withState(getExceptionState()).build());
    if (Status.WARNING.equals(getFailureStatus())) {
      addWarningNotification(Notification.Source.MANAGER, message, objects);
    } else {
      addCriticalNotification(Notification.Source.MANAGER, message, objects);
    }
  }


  /**
   * Prefers "code: message" when the AWS error details hold both, then the message alone, then the
   * code alone, then the exception's class name, and returns an empty string for null.
   */
  private static String formatAwsServiceExceptionMessage(AwsServiceException e)
  {
    if (e == null) {
      return "";
    }
    if (e.awsErrorDetails() != null && e.awsErrorDetails().errorCode() != null && e.awsErrorDetails()
        .errorMessage() != null) {
      return String.format("%s: %s", e.awsErrorDetails().errorCode(), e.awsErrorDetails().errorMessage());
    } else if (e.awsErrorDetails() != null && e.awsErrorDetails().errorMessage() != null) {
      return e.awsErrorDetails().errorMessage();
    } else if (e.awsErrorDetails() != null && e.awsErrorDetails().errorCode() != null) {
      return e.awsErrorDetails().errorCode();
    } else {
      return e.getClass().getSimpleName();
    }
  }
}
