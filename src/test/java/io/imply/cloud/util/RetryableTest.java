/*
 * Checks Retryable.of against suppliers that count their calls in an AtomicInteger: success after
 * failed tries, giving up after maxTries, and handing the last failure to a handler instead of
 * throwing.
 */
package io.imply.cloud.util;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class RetryableTest
{
  @Test
  public void testRetriesUntilSuccess()
  {
    final AtomicInteger tries = new AtomicInteger();
    final String result = Retryable.of(
        () -> {
          // Tries 1 and 2 throw, try 3 returns, so with maxTries 3 the result is done after
          // exactly three calls.
          if (tries.incrementAndGet() < 3) {
            throw new IOException("try " + tries.get());
          }
          return "done";
        },
        3,
        0
    );
    assertEquals("done", result);
    assertEquals(3, tries.get());
  }

  @Test
  public void testGivesUp()
  {
    // Checked failures are wrapped, unchecked ones rethrown as they are, after maxTries tries.
    final AtomicInteger tries = new AtomicInteger();
    final IOException checked = new IOException("down");
    // Both of the two tries throw the same IOException, which comes out as the cause of a
    // RuntimeException.
    final RuntimeException wrapped = assertThrows(
        RuntimeException.class,
        () -> Retryable.of(
            () -> {
              tries.incrementAndGet();
              throw checked;
            },
            2,
            0
        )
    );
    assertSame(checked, wrapped.getCause());
    assertEquals(2, tries.get());

    final IllegalStateException unchecked = new IllegalStateException("down");
    // With one try an unchecked exception is rethrown as the same instance, not wrapped.
    assertSame(unchecked, assertThrows(IllegalStateException.class, () -> Retryable.of(() -> {
      throw unchecked;
    }, 1, 0)));

    // With onFailure the last failure goes there and nothing is thrown.
    tries.set(0);
    final AtomicReference<Exception> failure = new AtomicReference<>();
    // Three failing tries with a handler: the handler ends up holding the third failure, try 3.
    Retryable.of(
        () -> {
          throw new IOException("try " + tries.incrementAndGet());
        },
        3,
        0,
        failure::set,
        true
    );
    assertEquals("try 3", failure.get().getMessage());
    // When the handler takes the failure, of returns null.
    assertNull(Retryable.of(() -> {
      throw checked;
    }, 1, 0, e -> {}, true));
  }
}
