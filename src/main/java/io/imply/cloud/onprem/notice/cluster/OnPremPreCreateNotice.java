/*
 * Before the inherited pre-create handling runs, makes sure the cluster's metadata database
 * exists, unless the on-prem config skips that check.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.PreCreateNotice;
import io.imply.cloud.onprem.stage.creation.OnPremMaybeCreateMetadataDatabaseStage;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;

public class OnPremPreCreateNotice extends PreCreateNotice implements OnPremHelpers
{
  private static final Logger log = Logger.from(OnPremPreCreateNotice.class);

  private final OnPremManagerToolbox onPremManagerToolbox;

  @Inject
  public OnPremPreCreateNotice(OnPremManagerToolbox toolbox)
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
      // The stage runs inline through innerRun instead of being queued. A false result throws, so
      // super.innerHandle is never reached for a cluster whose database could not be created.
      if (!stage.innerRun()) {
        throw new ISE("Unable to create database for cluster [%s]", info.getEntityId());
      }

      log.info("Successfully created database for cluster [%s]", info.getEntityId());
    }

    super.innerHandle();
  }
}
