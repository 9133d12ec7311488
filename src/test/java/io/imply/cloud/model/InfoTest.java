/*
 * Merges an update's context into a copy of an existing Info with cloner().withInfo(update, true).
 * The copy holds both keys, while the existing Info keeps only its own key. Its context is a
 * mutable HashMap, so a merge that wrote into it in place would fail the last assertion.
 */
package io.imply.cloud.model;

import com.google.common.collect.ImmutableMap;

import org.junit.jupiter.api.Test;

import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class InfoTest
{
  @Test
  public void testMergeLeavesTheExistingContext()
  {
    final Info existing = Info.builder().withContext(new HashMap<>(ImmutableMap.of("requestId", "r1"))).build();
    final Info update = Info.builder().withContext(ImmutableMap.of("spanId", "s2")).build();

    final Info merged = existing.cloner().withInfo(update, true).build();
    assertEquals(ImmutableMap.of("requestId", "r1", "spanId", "s2"), merged.getContext());
    assertEquals(ImmutableMap.of("requestId", "r1"), existing.getContext());
  }
}
