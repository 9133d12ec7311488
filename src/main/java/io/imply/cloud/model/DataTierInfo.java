package io.imply.cloud.model;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Holds the state of a data tier: its auto scaling group, node type and instance counts.
 */
@RequiredArgsConstructor
public class DataTierInfo
{
  @Getter
  @Setter
  private String autoScalingGroup;
  @Getter
  @Setter
  private int desiredInstanceCount;
  @Getter
  @Setter
  private boolean fullReplacement;
  /**
   * This is the only final, non-null field, so the generated constructor takes just the node type
   * and rejects null. Everything else starts at its default and is set later.
   */
  @NonNull
  @Getter
  private final ImplyNodeType implyNodeType;
  @Getter
  @Setter
  private int instanceCountDelta;
  @Getter
  @Setter
  private int originalInstanceCount;
  @Getter
  @Setter
  private String tierName;

}
