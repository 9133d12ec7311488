package io.imply.cloud.onprem.stage;

import com.google.common.collect.ImmutableList;

import io.imply.cloud.manager.stage.StageHelper;
import io.imply.cloud.model.Stage;
import io.imply.cloud.onprem.stage.creation.OnPremBecomeServicesStage;
import io.imply.cloud.onprem.stage.creation.OnPremCheckZooKeeperStage;
import io.imply.cloud.onprem.stage.creation.OnPremFetchConfigBundleStage;
import io.imply.cloud.onprem.stage.creation.OnPremMaybeCreateMetadataDatabaseStage;
import io.imply.cloud.onprem.stage.creation.OnPremStopServicesStage;
import io.imply.cloud.onprem.stage.creation.OnPremWriteConfigServerRequestPayloadStage;

import java.util.List;

public class OnPremStageHelper extends StageHelper
{
  public OnPremStageHelper()
  {
    super();
  }

  /**
   * The parent's classes come first, then six on-prem stages are appended. ImmutableList.builder
   * does not drop duplicates, so a class the parent already lists would appear twice.
   */
  @Override
  protected List<Class<? extends Stage>> getIncludedStages()
  {
    return ImmutableList.<Class<? extends Stage>>builder()
        .addAll(super.getIncludedStages())
        .add(OnPremMaybeCreateMetadataDatabaseStage.class)
        .add(OnPremCheckZooKeeperStage.class)
        .add(OnPremWriteConfigServerRequestPayloadStage.class)
        .add(OnPremFetchConfigBundleStage.class)
        .add(OnPremBecomeServicesStage.class)
        .add(OnPremStopServicesStage.class)
        .build();
  }
}
