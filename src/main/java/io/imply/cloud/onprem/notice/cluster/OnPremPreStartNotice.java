/*
 * Prepares an on-prem cluster start. It makes sure the metadata database exists unless the config
 * skips that check, then moves the entity to CREATE_CLUSTER_STACK and queues the next notice. The
 * inherited innerHandle is not called, and both timeouts and exceptions end in
 * CLUSTER_START_FAILED.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.PreStartNotice;
import io.imply.cloud.model.State;
import io.imply.cloud.onprem.model.OnPremInfo;
import io.imply.cloud.onprem.stage.creation.OnPremMaybeCreateMetadataDatabaseStage;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;

import org.joda.time.DateTime;

public class OnPremPreStartNotice extends PreStartNotice implements OnPremHelpers
{
  private static final Logger log = Logger.from(OnPremPreStartNotice.class);

  private OnPremManagerToolbox onPremManagerToolbox;

  @Inject
  public OnPremPreStartNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
    this.onPremManagerToolbox = toolbox;
  }

  @Override
  public void innerHandle()
  {
    if (!onPremManagerToolbox.getOnPremManagerConfig().isSkipClusterMetadataStoreCheck()) {
      log.info("Creating database");

      OnPremMaybeCreateMetadataDatabaseStage stage =
              new OnPremMaybeCreateMetadataDatabaseStage(toolbox, info.getEntityId());
      // Because the stage runs inline, a failure throws here, before the state change, and the
      // entity is not moved to CREATE_CLUSTER_STACK.
      if (!stage.innerRun()) {
        throw new ISE("Unable to create database for cluster [%s]", info.getEntityId());
      }

      log.info("Successfully created database for cluster [%s]", info.getEntityId());
    }

    // The notification cutoff is set to the moment the new state is written.
    entityStateDataManager.insert(
            info,
            OnPremInfo.builder()
                .withState(State.CREATE_CLUSTER_STACK)
                .withNotificationCutoff(DateTime.now())
                .build()
    );

    setQueueNextNotice();
  }

  @Override
  protected State getTimeoutState()
  {
    return getExceptionState();
  }

  @Override
  protected State getExceptionState()
  {
    return State.CLUSTER_START_FAILED;
  }
}
