/*
 * Checks once, when the class is initialised, that every State except UNKNOWN and CLEAR_FIELD maps
 * through getExternalState(ACCOUNT_CREATED) to an external state other than UNKNOWN. Loading the
 * class runs the check.
 */
package io.imply.cloud.manager.util;

import com.google.common.collect.ImmutableSet;

import io.imply.cloud.model.State;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class StateValidator
{

  private static final Logger log = new Logger(StateValidator.class);

  /**
   * States in this set are left out of the mapping check.
   */
  private static ImmutableSet<State> exemptedStates = ImmutableSet.of(
      State.UNKNOWN,
      State.CLEAR_FIELD
  );

  static {
    // UNKNOWN is left out of the allowed targets, so any checked state that maps to UNKNOWN fails.
    final Set<State> externalStates = Arrays.stream(State.values())
                                            .filter(x -> x.isExternalState() && !x.equals(State.UNKNOWN))
                                            .collect(Collectors.toSet());
    log.debug("External state mappings: (valid external states: %s", externalStates);
    for (State state : State.values()) {
      final State externalState = state.getExternalState(State.ACCOUNT_CREATED);
      if (!exemptedStates.contains(state)) {
        log.debug("  [%s] -> [%s]", state, externalState);
        if (!externalStates.contains(externalState)) {
          // Because this is thrown from a static initializer, class loading fails with
          // ExceptionInInitializerError, and the class can't be used afterwards.
          throw new ISE("State [%s] is not mapped to a valid external state", state);
        }
      }
    }
  }
}
