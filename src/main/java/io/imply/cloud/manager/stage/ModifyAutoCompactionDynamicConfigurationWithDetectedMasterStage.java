/*
 * Sends auto-compaction task-slot settings (slot ratio, max slots, auto-scale flag) with an audit
 * author and comment to a cluster's master hosts. The hosts are looked up when the stage runs, not
 * read from JSON, and this class extends BaseStage rather than MasterHostsStage. Clusters whose
 * Imply version compares below 2022.02 are skipped and the stage reports done. An
 * IllegalStateException from the client becomes a false result, and other exceptions leave
 * innerRun.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ComparableVersion;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.util.Logger;

import java.util.List;

public class ModifyAutoCompactionDynamicConfigurationWithDetectedMasterStage extends BaseStage
{
  private static final Logger log = Logger.from(ModifyAutoCompactionDynamicConfigurationWithDetectedMasterStage.class);

  private final String auditAuthor;
  private final String auditComment;

  private final Double compactionSlotRatio;
  private final Integer maxTaskSlots;
  private final Boolean useAutoScaleSlots;

  @JsonCreator
  public ModifyAutoCompactionDynamicConfigurationWithDetectedMasterStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("nodeType") ImplyNodeType nodeType,
      @JsonProperty("compactionSlotRatio") Double compactionSlotRatio,
      @JsonProperty("maxTaskSlots") Integer maxTaskSlots,
      @JsonProperty("useAutoScaleSlots") Boolean useAutoScaleSlots,
      @JsonProperty("auditAuthor") String auditAuthor,
      @JsonProperty("auditComment") String auditComment
  )
  {
    super(toolbox, clusterId, nodeType);
    this.compactionSlotRatio = compactionSlotRatio;
    this.maxTaskSlots = maxTaskSlots;
    this.useAutoScaleSlots = useAutoScaleSlots;
    this.auditAuthor = auditAuthor;
    this.auditComment = auditComment;
  }

  @Override
  public boolean innerRun() throws Exception
  {
    // The cluster record is fetched on every run, so the version check sees the cluster's version
    // at that moment.
    final Cluster cluster = toolbox.getClusterDataManager().get(getClusterId());
    
    // auto compaction configs are only set on clusters from version 2022.02 on
    if(cluster.getImplyVersionFull().getComparableVersion().compareTo(new ComparableVersion("2022.02")) < 0) {
      // A version comparing equal to 2022.02 gives 0 and goes on to the update; only one comparing
      // below returns early here.
      log.debug("Skipping setting auto compaction configs, only supported for cluster versions after 2022.02");
      // Returning true makes a skipped cluster look the same as one whose config was set.
      return true;
    }
    
    log.info(
        "Setting compaction dynamic configuration to ratio=[%f],max=[%d],useAutoScaleSlots=[%s]",
        compactionSlotRatio,
        maxTaskSlots,
        useAutoScaleSlots
    );

    // look up the current master hosts of the cluster and send the configuration to all of them
    final List<String> masterHosts = toolbox.getClusterNodesHelper().getSortedMasterHosts(getClusterId());
    // The master list from the lookup above goes to the client as it is, in its sorted order.
    try {
      toolbox.getDruidApiClient().configureAutoCompactionTaskSlots(
          masterHosts,
          getClusterId(),
          compactionSlotRatio,
          maxTaskSlots,
          useAutoScaleSlots,
          auditAuthor,
          auditComment
      );
      // True only once the client call returns without throwing.
      return true;
    }
    catch (IllegalStateException e) {
      log.info("ISE from configureAutoCompactionTaskSlots(), master servers may be temporarily down: %s", e.getMessage());
      // An IllegalStateException is logged and turned into false rather than thrown; any other
      // exception still leaves innerRun.
      return false;
    }
  }

  @Override
  public String getDescription()
  {
    return "Modifying auto compaction dynamic configuration";
  }

  /**
   * The getters give back the constructor values under the same property names the creator reads,
   * so the stage survives a JSON round trip.
   */
  @JsonProperty
  public String getAuditAuthor()
  {
    return auditAuthor;
  }

  @JsonProperty
  public String getAuditComment()
  {
    return auditComment;
  }

  @JsonProperty
  public Double getCompactionSlotRatio()
  {
    return compactionSlotRatio;
  }

  @JsonProperty
  public Integer getMaxTaskSlots()
  {
    return maxTaskSlots;
  }

  @JsonProperty
  public Boolean getUseAutoScaleSlots()
  {
    return useAutoScaleSlots;
  }
}
