/*
 * Rewrites Druid load rules so their tiered replicant maps follow a change in the cluster's
 * instance tiers. innerRun() fetches all rules from the master hosts and keeps only datasources
 * with at least one rule carrying tiered replicants. It rewrites each of those rule lists through
 * maybeRemapLoadRule() and writes every list back with the audit author and comment. Tiers are
 * numbered: 1 is named _default_tier and n is _tier<n>. They pair 1 with 2, 3 with 4 and so on, so
 * a newly added tier can copy its partner's replica count. An IllegalStateException in the fetch
 * or any write yields false, and writes already made stay in place.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.InstanceTier;
import io.imply.cloud.model.druid.LoadRule;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RemapLoadRulesStage extends MasterHostsStage
{
  private static final Logger log = Logger.from(RemapLoadRulesStage.class);

  private final Set<String> masterHosts;
  private final String auditAuthor;
  private final String auditComment;
  /**
   * Keyed by tier number; only entries with a positive instance count are treated as deployed.
   */
  private final Map<Integer, InstanceTier> currentTiers;
  private final Map<Integer, InstanceTier> desiredTiers;
  /**
   * Must be non-null whenever desiredTiers has a deployed tier, since maybeRemapLoadRule() unboxes
   * it for each such tier.
   */
  private final Boolean clusterCreating;

  @JsonCreator
  public RemapLoadRulesStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("nodeType") ImplyNodeType nodeType,
      @JsonProperty("masterHosts") Set<String> masterHosts,
      @JsonProperty("currentTiers") Map<Integer, InstanceTier> currentTiers,
      @JsonProperty("desiredTiers") Map<Integer, InstanceTier> desiredTiers,
      @JsonProperty("clusterCreating") Boolean clusterCreating,
      @JsonProperty("auditAuthor") String auditAuthor,
      @JsonProperty("auditComment") String auditComment
  )
  {
    super(toolbox, clusterId, nodeType);
    this.masterHosts = masterHosts;
    this.auditAuthor = auditAuthor;
    this.auditComment = auditComment;
    this.currentTiers = currentTiers;
    this.desiredTiers = desiredTiers;
    this.clusterCreating = clusterCreating;
  }

  @Override
  public boolean innerRun()
  {
    try {
      Set<String> masterHosts = findMasterHosts();
      // One host set serves the read and every write. Writes run one datasource at a time in the
      // HashMap order from Collectors.toMap, so a failure partway leaves some datasources already
      // rewritten.
      getAffectedLoadRules(masterHosts)
          .entrySet().stream()
          .map(this::remapLoadRules)
          .forEach(pair -> setLoadRule(pair, masterHosts));
      return true;
    }
    catch (IllegalStateException e) {
      log.info("ISE while remapping load rules, master servers may be temporarily down: %s", e.getMessage());
      return false;
    }
  }

  private Map<String, List<LoadRule>> getAffectedLoadRules(Set<String> masterHosts)
  {
    Map<String, List<LoadRule>> loadRules =
        toolbox.getDruidApiClient().getLoadRules(masterHosts, getClusterId());

    // filter to the rules which have tieredReplication defined
    return loadRules.entrySet().stream()
                    .filter(e -> e.getValue()
                                  .stream()
                                  .anyMatch(rule -> MapUtils.isNotEmpty(rule.getTieredReplicants())))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * pair.lhs is the datasource key from getLoadRules and pair.rhs the remapped list, so this
   * passes List<LoadRule> rather than the String form used by ModifyLoadRuleConfigurationStage.
   */
  private void setLoadRule(Pair<String, List<LoadRule>> pair, Set<String> masterHosts)
  {
    toolbox.getDruidApiClient().setLoadRuleConfiguration(
        masterHosts,
        pair.lhs,
        pair.rhs,
        getClusterId(),
        getAuditAuthor(),
        getAuditComment()
    );
  }

  /**
   * Keeps the order of rules in the list; each rule is remapped independently of the others.
   */
  Pair<String, List<LoadRule>> remapLoadRules(Map.Entry<String, List<LoadRule>> rules)
  {
    return Pair.of(
        rules.getKey(),
        rules.getValue().stream()
             .map(this::maybeRemapLoadRule)
             .collect(Collectors.toList())
    );
  }

  @VisibleForTesting
  protected LoadRule maybeRemapLoadRule(LoadRule rule)
  {
    // Rules with null or empty tiered replicants come back as the same instance, untouched.
    if (MapUtils.isEmpty(rule.getTieredReplicants())) {
      return rule;
    }

    // this is the modified tier replication map. it starts as the original, then
    // the desired tiers are added to it
    Map<String, Integer> tieredReplicantMap = new HashMap<>(rule.getTieredReplicants());

    // the set of tiers we want to make sure the rule includes
    Set<String> desiredDeployedTiers = getDeployedTierNames(getDesiredTiers());
    // Tiers still in currentTiers survive the trim below even if they are no longer desired.
    Set<String> currentDeployedTiers = getDeployedTierNames(getCurrentTiers());

    // for each tier we want this rule to replicate to, make sure we are replicating into
    // an odd or even half of the cluster
    getDesiredTiers().entrySet().stream()
                     .filter(e -> e.getValue().getInstanceCount() > 0)
                     .forEach(
                         e -> {
                           int currentTierNumber = e.getKey();
                           // Odd numbers pair upward and even ones downward: 1 -> 2, 2 -> 1, 3 ->
                           // 4, 4 -> 3.
                           int otherTierNumber = (currentTierNumber % 2 == 0)
                                                 ? currentTierNumber - 1 : currentTierNumber + 1;
                           String currentTier = getTierName(currentTierNumber); // 2 -> _tier2
                           String otherTier = getTierName(otherTierNumber);     // 2 -> _default_tier
                           // While the cluster is being created, both containsKey checks are
                           // skipped, so every deployed desired tier gets count 1, overwriting any
                           // existing value. Otherwise, for a rule {_default_tier:2} with desired
                           // tiers 1 and 2: tier 1 is kept, and tier 2 copies its partner, giving
                           // {_default_tier:2, _tier2:2}.
                           if (!getClusterCreating() && tieredReplicantMap.containsKey(currentTier)) {
                             // we already have defined this tier in our replication rule,
                             // leave it as-is
                             return;
                           } else if (!getClusterCreating() && tieredReplicantMap.containsKey(otherTier)) {
                             // we don't replicate into this tier, but we do replicate into the other one,
                             // so use the replica count from the other one
                             tieredReplicantMap.put(currentTier, tieredReplicantMap.get(otherTier));
                           } else {
                             // we don't replicate into either this tier or the other one,
                             // so use 1 regardless of how many tiers we are actually deploying
                             tieredReplicantMap.put(currentTier, 1);
                           }
                         }
                     );

    // trim the replicant map to only include desired or currently deployed tiers
    Map<String, Integer> filteredTieredReplicantMap =
        tieredReplicantMap.entrySet()
                          .stream()
                          .filter(e ->
                                      desiredDeployedTiers.contains(e.getKey())
                                      || currentDeployedTiers.contains(e.getKey()))
                          .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    // Builds a new rule from the original via toBuilder(), replacing only the tieredReplicants it
    // sets.
    return rule.toBuilder()
               .tieredReplicants(filteredTieredReplicantMap)
               .build();
  }

  /**
   * A null map gives an empty set; tiers with zero or negative instance count are excluded. The
   * set holds InstanceTier names, not numbers.
   */
  protected Set<String> getDeployedTierNames(Map<Integer, InstanceTier> tiers)
  {
    return MapUtils.emptyIfNull(tiers).entrySet().stream()
                          .filter(e -> e.getValue().getInstanceCount() > 0)
                          .map(e -> e.getValue().getName())
                          .collect(Collectors.toSet());
  }

  /**
   * Examples: 1 -> _default_tier, 2 -> _tier2, 5 -> _tier5.
   */
  protected String getTierName(Integer tierNumber)
  {
    if (tierNumber.equals(1)) {
      return "_default_tier";
    }
    return String.format("_tier%d", tierNumber);
  }

  @Override
  @JsonProperty
  public Set<String> getMasterHosts()
  {
    return masterHosts;
  }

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
  public Map<Integer, InstanceTier> getCurrentTiers()
  {
    return currentTiers;
  }

  @JsonProperty
  public Map<Integer, InstanceTier> getDesiredTiers()
  {
    return desiredTiers;
  }

  @JsonProperty
  public Boolean getClusterCreating()
  {
    return clusterCreating;
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    return 20;
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    // The second set, labelled deployed tiers, is computed from desiredTiers.
    return String.format(
        "Remapping load rule configurations, current tiers: %s, deployed tiers: %s",
        getDeployedTierNames(currentTiers),
        getDeployedTierNames(desiredTiers)
    );
  }
}
