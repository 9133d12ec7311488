package io.imply.cloud.manager.util;

import io.imply.cloud.model.Stage;

import java.util.List;

/**
 * Generates the stages for a cluster.
 */
public interface StageGenerator
{
  /**
   * Returns the stages for a cluster. Order and mutability are left to implementations.
   */
  List<Stage> generateStages();
}
