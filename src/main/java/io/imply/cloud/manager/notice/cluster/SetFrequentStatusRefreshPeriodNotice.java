/*
 * Records a deadline five minutes past the moment of handling, until which the cluster's status is
 * refreshed more often. The cluster is given to the constructor rather than read from the notice's
 * info.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.operations.OperationsNotice;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;

import org.joda.time.DateTime;

/**
 * Sets a period of time (5 minutes) in which cluster status is
 * refreshed more frequently.
 */
public class SetFrequentStatusRefreshPeriodNotice extends OperationsNotice
{
  private final Cluster cluster;

  public SetFrequentStatusRefreshPeriodNotice(final ManagerToolbox toolbox, final Cluster cluster)
  {
    super(toolbox);
    this.cluster = cluster;
  }

  @Override
  protected void innerHandle()
  {
    // The deadline is computed when the notice is handled, not when it is built. For example,
    // handling at 12:00 stores 12:05.
    toolbox.getEntityStateDataManager().insert(
        cluster,
        Info.builder().withFrequentStatusRefreshUntil(DateTime.now().plusMinutes(5)).build()
    );
  }
}
