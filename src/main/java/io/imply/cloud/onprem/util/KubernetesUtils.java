/*
 * Wraps a fabric8 KubernetesClient to report rollout progress and to list, patch and delete
 * Kubernetes resources of a release in a namespace. Most lookups select on the label
 * app.kubernetes.io/instance equal to the release name, while StatefulSet pod lookups rebuild a
 * selector from the StatefulSet's matchLabels. The status methods turn Deployment and StatefulSet
 * status fields into a ClusterOperationResult of PENDING, FAILED or COMPLETE, and the two
 * list-level status methods return the first non-COMPLETE result they meet. The only state is the
 * injected client, which every method uses.
 */
package io.imply.cloud.onprem.util;

import com.google.inject.Inject;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.DeletionPropagation;
import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.NamespaceBuilder;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaim;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaimStatus;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.StatusDetails;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentCondition;
import io.fabric8.kubernetes.api.model.apps.DeploymentList;
import io.fabric8.kubernetes.api.model.apps.DeploymentStatus;
import io.fabric8.kubernetes.api.model.apps.StatefulSet;
import io.fabric8.kubernetes.api.model.apps.StatefulSetList;
import io.fabric8.kubernetes.api.model.apps.StatefulSetStatus;
import io.fabric8.kubernetes.api.model.networking.v1.Ingress;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.base.PatchContext;
import io.fabric8.kubernetes.client.dsl.base.PatchType;
import io.imply.cloud.manager.ClusterOperationResult;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;

import static io.imply.cloud.manager.ClusterOperationResult.Status.COMPLETE;
import static io.imply.cloud.manager.ClusterOperationResult.Status.FAILED;
import static io.imply.cloud.manager.ClusterOperationResult.Status.PENDING;
import static java.lang.String.format;
import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;

public class KubernetesUtils
{
  private static final Logger log = Logger.from(KubernetesUtils.class);

  /**
   * Format template for the release selector: release "r1" gives "app.kubernetes.io/instance=r1";
   * deleteDataPodsForRelease appends a comma clause, so a pod must match both terms.
   */
  private static final String RELEASE_SELECTOR = "app.kubernetes.io/instance=%s";
  /**
   * Condition type that getDeploymentStatus searches for, paired with the reason below, which
   * marks a rollout that exceeded its progress deadline and yields FAILED.
   */
  private static final String DEPLOYMENT_PROGRESSING = "Progressing";
  private static final String TIMED_OUT_REASON = "ProgressDeadlineExceeded";
  /**
   * The only StatefulSet update strategy type accepted by getStatefulSetStatus; any other type is
   * reported as FAILED.
   */
  private static final String ROLLING_UPDATE_TYPE = "RollingUpdate";

  /**
   * Label keys on Druid peon job pods; the peon label is always matched against the value "true".
   */
  private static final String DRUID_PEON_JOB_LABEL = "druid.k8s.peons";
  private static final String DRUID_TASK_TYPE_LABEL = "druid.task.type";

  /**
   * JSON Patch that adds helm.sh/resource-policy=keep; "~1" is the JSON Pointer escape for "/", so
   * the last path segment is the single key "helm.sh/resource-policy". Under JSON Patch the add
   * needs /metadata/annotations to already exist.
   */
  public static final String RETAIN_STATEFULSET_PATCH = "[{\"op\":\"add\",\"path\":\"/metadata/annotations/helm.sh~1resource-policy\",\"value\":\"keep\"}]";
  /**
   * JSON Patch remove fails when the key is absent, which is why
   * removeRetainStatefulsetsAnnotation only patches StatefulSets already filtered to carry the
   * annotation.
   */
  public static final String REMOVE_RETAIN_STATEFULSET_PATCH = "[{\"op\":\"remove\",\"path\":\"/metadata/annotations/helm.sh~1resource-policy\"}]";

  /**
   * Set once by the injected constructor and shared by every method.
   */
  private final KubernetesClient client;

  /**
   * Lists the release's Deployments and folds their individual results into one.
   */
  public ClusterOperationResult getDeploymentsStatus(String releaseName, String namespace)
  {
    DeploymentList deploymentList = client.apps()
                                          .deployments()
                                          .inNamespace(namespace)
                                          .withLabelSelector(format(RELEASE_SELECTOR, releaseName))
                                          .list();
    // No Deployments yet means the release has not started creating them, so this is PENDING
    // rather than COMPLETE.
    if (deploymentList.getItems().isEmpty()) {
      return new ClusterOperationResult(PENDING, "Waiting for Deployments to start");
    }
    // The first non-COMPLETE Deployment in list order decides the result, so only one blocker is
    // reported per call.
    for (Deployment deployment : deploymentList.getItems()) {
      ClusterOperationResult result = getDeploymentStatus(deployment);
      if (!COMPLETE.equals(result.getStatus())) {
        return result;
      }
    }
    return new ClusterOperationResult(COMPLETE, "All Deployments successful");
  }

  /**
   * Checks run in a fixed order: controller caught up, timeout, replicas updated, old replicas
   * gone, updated replicas available; the first failing check decides the result.
   */
  public ClusterOperationResult getDeploymentStatus(Deployment deployment)
  {
    String name = deployment.getMetadata().getName();
    DeploymentStatus status = deployment.getStatus();
    // Status is only trusted once the controller has seen the latest spec; generation 5 with
    // observedGeneration 4 falls through to "waiting for update", and a null observedGeneration
    // counts as 0.
    if (deployment.getMetadata().getGeneration() <= defaultIfNull(status.getObservedGeneration(), 0L)) {
      Optional<DeploymentCondition> condition = status.getConditions().stream()
                                                      .filter(cond -> DEPLOYMENT_PROGRESSING.equals(cond.getType()))
                                                      .findFirst();
      // A timed-out Progressing condition is checked before replica counts, so a stuck rollout
      // reports FAILED instead of staying PENDING forever.
      if (condition.isPresent() && TIMED_OUT_REASON.equals(condition.get().getReason())) {
        return new ClusterOperationResult(FAILED, format("Deployment %s timed out", name));
      }
      // Missing counters count as 0; with spec replicas 3 and updatedReplicas 2 the result is "2/3
      // replicas in Deployment x updated". A null spec replica count skips this check.
      int updatedReplicas = defaultIfNull(status.getUpdatedReplicas(), 0);
      if (deployment.getSpec().getReplicas() != null && updatedReplicas < deployment.getSpec().getReplicas()) {
        return new ClusterOperationResult(
            PENDING,
            format(
                "%d/%d replicas in Deployment %s updated",
                updatedReplicas,
                deployment.getSpec().getReplicas(),
                name
            )
        );
      } else if (defaultIfNull(status.getReplicas(), 0) > updatedReplicas) {
        // Reached when every desired replica is updated but extra pods remain: status replicas 4
        // and updatedReplicas 3 gives "1 old replicas ... terminating".
        return new ClusterOperationResult(
            PENDING,
            format("%d old replicas in Deployment %s terminating", status.getReplicas() - updatedReplicas, name)
        );
      }
      // Only after old replicas are gone does availability matter: 2 available of 3 updated gives
      // "2/3 replicas ... available".
      int availableReplicas = defaultIfNull(status.getAvailableReplicas(), 0);
      if (availableReplicas < updatedReplicas) {
        return new ClusterOperationResult(
            PENDING,
            format("%d/%d replicas in Deployment %s available", availableReplicas, updatedReplicas, name)
        );
      }
      return new ClusterOperationResult(COMPLETE, format("Deployment %s successful", name));
    }
    // The controller has not yet processed the latest generation, so the status fields describe an
    // older spec.
    return new ClusterOperationResult(PENDING, format("Deployment %s waiting for update", name));
  }

  /**
   * Defaults completedOnEmpty to false, so a release with no StatefulSets stays PENDING.
   */
  public ClusterOperationResult getStatefulSetsStatus(String releaseName, String namespace)
  {
    return getStatefulSetsStatus(releaseName, namespace, false);
  }

  /**
   * completedOnEmpty is unboxed when no StatefulSets match, so it must not be null in that case;
   * otherwise it works like the Deployment variant, returning the first non-COMPLETE StatefulSet
   * result.
   */
  public ClusterOperationResult getStatefulSetsStatus(
      String releaseName,
      String namespace,
      Boolean completedOnEmpty
  )
  {
    StatefulSetList statefulSetList = client.apps()
                                            .statefulSets()
                                            .inNamespace(namespace)
                                            .withLabelSelector(format(RELEASE_SELECTOR, releaseName))
                                            .list();
    // isEmpty also treats a null items list as empty.
    if (CollectionUtils.isEmpty(statefulSetList.getItems())) {
      if (completedOnEmpty) {
        return new ClusterOperationResult(COMPLETE, "All StatefulSets successful");
      }
      return new ClusterOperationResult(PENDING, "Waiting for StatefulSets to start");
    }

    for (StatefulSet statefulSet : statefulSetList.getItems()) {
      ClusterOperationResult result = getStatefulSetStatus(statefulSet);
      if (!COMPLETE.equals(result.getStatus())) {
        return result;
      }
    }
    return new ClusterOperationResult(COMPLETE, "All StatefulSets successful");
  }

  /**
   * The update type check runs first, then the status is evaluated only once the controller has
   * observed the current generation; ready pods, then partitioned or revision-based updates,
   * decide between PENDING and COMPLETE.
   */
  public ClusterOperationResult getStatefulSetStatus(StatefulSet statefulSet)
  {
    String name = statefulSet.getMetadata().getName();
    StatefulSetStatus status = statefulSet.getStatus();
    // Rejects any strategy other than RollingUpdate before status is read; the spec must carry an
    // updateStrategy.
    if (!ROLLING_UPDATE_TYPE.equals(statefulSet.getSpec().getUpdateStrategy().getType())) {
      return new ClusterOperationResult(FAILED,
          format("StatefulSet %s has invalid update type %s", name, statefulSet.getSpec().getUpdateStrategy().getType())
      );
    }
    // An observedGeneration of 0 or null is treated as never observed, so such a StatefulSet stays
    // "waiting for update" even if its generation is low.
    long observedGeneration = defaultIfNull(status.getObservedGeneration(), 0L);
    if (observedGeneration != 0 && statefulSet.getMetadata().getGeneration() <= observedGeneration) {
      // Missing readyReplicas counts as 0; 1 ready out of spec 3 gives "1/3 pods in StatefulSet x
      // ready".
      int readyReplicas = defaultIfNull(status.getReadyReplicas(), 0);
      if (statefulSet.getSpec().getReplicas() != null && readyReplicas < statefulSet.getSpec().getReplicas()) {
        return new ClusterOperationResult(PENDING, format("%d/%d pods in StatefulSet %s ready",
            readyReplicas,
            statefulSet.getSpec().getReplicas(),
            name
        ));
      } else if (statefulSet.getSpec().getUpdateStrategy().getRollingUpdate() != null) {
        // With a partition only pods of ordinal at least the partition are updated, so the target
        // is replicas minus partition: replicas 5, partition 2 gives target 3, and 1 updated
        // reports "1/3 pods ... updated". A null partition or replica count falls to COMPLETE.
        if (statefulSet.getSpec().getReplicas() != null &&
            statefulSet.getSpec().getUpdateStrategy().getRollingUpdate().getPartition() != null &&
            defaultIfNull(status.getUpdatedReplicas(), 0) < statefulSet.getSpec().getReplicas() -
                statefulSet.getSpec().getUpdateStrategy().getRollingUpdate().getPartition()) {
          return new ClusterOperationResult(PENDING,
              format("%d/%d pods in StatefulSet %s updated",
                  defaultIfNull(status.getUpdatedReplicas(), 0),
                  statefulSet.getSpec().getReplicas() -
                      statefulSet.getSpec().getUpdateStrategy().getRollingUpdate().getPartition(),
                  name
              )
          );
        } else {
          // With a rollingUpdate block the revisions are not compared; enough updated pods counts
          // as success.
          return new ClusterOperationResult(COMPLETE, format("StatefulSet %s successful", name));
        }
      } else if (!status.getUpdateRevision().equals(status.getCurrentRevision())) {
        // Without a rollingUpdate block, differing update and current revisions mean pods are
        // still being replaced; updateRevision must be present here since equals is called on it.
        return new ClusterOperationResult(PENDING,
            format("%d/%d pods in StatefulSet %s updated",
                status.getUpdatedReplicas(),
                status.getReplicas(),
                name
            )
        );
      } else {
        return new ClusterOperationResult(COMPLETE, format("StatefulSet %s successful", name));
      }
    }
    // Controller has not observed the current generation yet.
    return new ClusterOperationResult(PENDING, format("StatefulSet %s waiting for update", name));
  }

  /**
   * Takes any label selector string, not only a release; comma-separated terms must all match.
   */
  public List<Pod> getPodsOfRelease(String namespace, String labelSelector)
  {
    PodList podList = client.pods()
                            .inNamespace(namespace)
                            .withLabelSelector(labelSelector)
                            .list();

    return podList.getItems();
  }

  public List<Pod> getPodsOfClusterRelease(String releaseName, String namespace)
  {
    return getPodsOfRelease(namespace, format(RELEASE_SELECTOR, releaseName));
  }

  /**
   * Uses the plain "release" label instead of the instance label: release "r1" gives "release=r1".
   */
  public List<Pod> getPodsOfAccountRelease(String releaseName, String namespace)
  {
    return getPodsOfRelease(namespace, format("release=%s", releaseName));
  }

  /**
   * Unlike the list methods, a missing StatefulSet throws instead of yielding an empty list.
   */
  public List<Pod> getPodsOfStatefulSet(String statefulSetName, String namespace)
  {
    StatefulSet statefulSet = client.apps()
                                    .statefulSets()
                                    .inNamespace(namespace)
                                    .withName(statefulSetName)
                                    .get();
    if (statefulSet == null) {
      throw new KubernetesClientException(format("statefulset with name %s not found", statefulSetName));
    }

    // Only matchLabels are turned into the selector: {app: a, tier: b} gives "app=a,tier=b";
    // matchExpressions are not included. Term order does not matter since all must match.
    String labelSelector = statefulSet
        .getSpec()
        .getSelector()
        .getMatchLabels()
        .entrySet()
        .stream()
        .map(entry -> format("%s=%s", entry.getKey(), entry.getValue()))
        .collect(Collectors.joining(","));

    return getPodsOfRelease(namespace, labelSelector);
  }

  /**
   * Collects pods of every StatefulSet of the release into one flat list; having no StatefulSets
   * throws rather than returning empty.
   */
  public List<Pod> getPodsOfStatefulSetOfClusterRelease(String releaseName, String namespace)
  {
    List<StatefulSet> statefulSets = client.apps()
                                           .statefulSets()
                                           .inNamespace(namespace)
                                           .withLabelSelector(format(RELEASE_SELECTOR, releaseName))
                                           .list()
                                           .getItems();
    if (CollectionUtils.isEmpty(statefulSets)) {
      throw new KubernetesClientException(format("no statefulsets were found with release %s", releaseName));
    }

    return statefulSets.stream()
           .map(sts -> {
             String labelSelector = sts
                 .getSpec()
                 .getSelector()
                 .getMatchLabels()
                 .entrySet()
                 .stream()
                 .map(entry -> format("%s=%s", entry.getKey(), entry.getValue()))
                 .collect(Collectors.joining(","));

             // A failure for any one StatefulSet aborts the whole stream and surfaces as ISE
             // naming that StatefulSet and namespace.
             try {
               return getPodsOfRelease(namespace, labelSelector);
             }
             catch (KubernetesClientException e) {
               throw new ISE(
                   "Unable to get pods of statefulset [%s] in namespace [%s]",
                   sts.getMetadata().getName(),
                   namespace
               );
             }
           })
           .flatMap(Collection::stream)
           .collect(Collectors.toList());
  }

  /**
   * Parameter order here is namespace then releaseName, the reverse of the status methods.
   */
  public List<Service> getServicesForCluster(
      String namespace,
      String releaseName
  )
  {
    String labelSelector = format(RELEASE_SELECTOR, releaseName);

    return client.services()
                 .inNamespace(namespace)
                 .withLabelSelector(labelSelector)
                 .list()
                 .getItems();
  }

  /**
   * Reads Ingresses from the networking v1 API group with the release selector.
   */
  public List<Ingress> getIngressesForCluster(
      String namespace,
      String releaseName
  )
  {
    String labelSelector = format(RELEASE_SELECTOR, releaseName);

    return client.network()
                 .v1()
                 .ingresses()
                 .inNamespace(namespace)
                 .withLabelSelector(labelSelector)
                 .list()
                 .getItems();
  }

  /**
   * Server-side apply creates the namespace if absent or updates it otherwise; fields set here are
   * owned by the "imply-manager" field manager, and the account id is recorded as the
   * imply.io/account label.
   */
  public void createOrUpdateNamespace(String namespace, String accountId)
  {
    Namespace ns = new NamespaceBuilder()
        .editMetadata()
        .withName(namespace)
        .addToLabels("imply.io/account", accountId)
        .endMetadata()
        .build();
    client.namespaces()
          .resource(ns)
          .fieldManager("imply-manager")
          .serverSideApply();
  }

  /**
   * Background propagation returns once the namespace is marked for deletion; its contents are
   * removed afterward by the garbage collector.
   */
  public void deleteNamespace(String namespace)
  {
    client.namespaces()
          .withName(namespace)
          .withPropagationPolicy(DeletionPropagation.BACKGROUND)
          .delete();
  }

  /**
   * Returns null when the namespace does not exist.
   */
  public Namespace getNamespace(String namespace)
  {
    return client.namespaces().withName(namespace).get();
  }

  /**
   * Deletes every PVC carrying the release label with a zero grace period; Kubernetes keeps a PVC
   * still used by a pod until that pod is gone.
   */
  public void deletePVCsForRelease(String namespace, String releaseName)
  {
    client.persistentVolumeClaims()
          .inNamespace(namespace)
          .withLabelSelector(format(RELEASE_SELECTOR, releaseName))
          .withGracePeriod(0)
          .delete();
  }

  /**
   * ORPHAN propagation removes the StatefulSet objects but leaves their pods running without an
   * owner.
   */
  public void deleteStatefulSetWithOrphanForRelease(String namespace, String releaseName)
  {
    client.apps()
          .statefulSets()
          .inNamespace(namespace)
          .withLabelSelector(format(RELEASE_SELECTOR, releaseName))
          .withPropagationPolicy(DeletionPropagation.ORPHAN)
          .delete();
  }

  /**
   * Deleting a StatefulSet leaves the PVCs from its volume claim templates behind by default,
   * hence the explicit PVC deletion afterward.
   */
  public void deleteStatefulSetWithPVC(String namespace, String releaseName)
  {
    client.apps()
          .statefulSets()
          .inNamespace(namespace)
          .withLabelSelector(format(RELEASE_SELECTOR, releaseName))
          .delete();

    deletePVCsForRelease(namespace, releaseName);
  }

  /**
   * Patch the statefulsets' "helm.sh/resource-policy" annotation to "keep" so that helm retains them
   * after running helm upgrade/install operations.
   */
  public void retainStatefulsetsAfterHelmOperation(String namespace, String releaseName, List<String> statefulsetNames)
  {
    // Each named StatefulSet is patched individually with the annotation add.
    for (String name: statefulsetNames) {
      client.apps()
            .statefulSets()
            .inNamespace(namespace)
            .withName(name)
            .patch(PatchContext.of(PatchType.JSON), RETAIN_STATEFULSET_PATCH);
    }
  }

  /**
   * Returns StatefulSets of the release whose helm.sh/resource-policy annotation is exactly
   * "keep"; null metadata or annotations map to "" and are excluded.
   */
  private List<StatefulSet> getRetainedStatefulsets(String namespace, String releaseName)
  {
    StatefulSetList statefulSetList = client.apps()
                                            .statefulSets()
                                            .inNamespace(namespace)
                                            .withLabelSelector(format(RELEASE_SELECTOR, releaseName))
                                            .list();

    return CollectionUtils.emptyIfNull(statefulSetList.getItems())
                          .stream()
                          .filter(statefulSet -> Optional
                              .ofNullable(statefulSet.getMetadata())
                              .map(ObjectMeta::getAnnotations)
                              .map(a -> a.get("helm.sh/resource-policy"))
                              .orElse("")
                              .equals("keep"))
                          .collect(Collectors.toList());
  }

  /**
   * Gives control back to helm for managing the retained statefulsets by removing the
   * "helm.sh/resource-policy" annotation from them.
   */
  public void removeRetainStatefulsetsAnnotation(String namespace, String releaseName)
  {
    // Only StatefulSets that currently carry the annotation are patched, since the remove patch
    // needs the key to exist.
    for (StatefulSet statefulSet : getRetainedStatefulsets(namespace, releaseName)) {
      client.apps()
            .statefulSets()
            .resource(statefulSet)
            .patch(PatchContext.of(PatchType.JSON), REMOVE_RETAIN_STATEFULSET_PATCH);
    }
  }

  /**
   * Force deletes the given statefulsets and their pods, and optionally their PVCs.
   *
   * @param statefulSets the obtained list of statefulset resources from the cluster
   * @param namespace namespace of the release
   * @param deletePVC ensure the PVCs associated with the statefulset are also deleted
   */
  private void forceDeleteStatefulsets(List<StatefulSet> statefulSets, String namespace, boolean deletePVC)
  {
    // The StatefulSet is deleted before its pods so its controller cannot recreate them; pods and
    // PVCs are then found by the StatefulSet's matchLabels and deleted with zero grace period.
    for (StatefulSet statefulSet : statefulSets) {
      client.apps().statefulSets().resource(statefulSet).withGracePeriod(0).delete();
      // Get selector
      String labelSelector = statefulSet.getSpec().getSelector().getMatchLabels().entrySet().stream()
                                        .map(e -> format("%s=%s", e.getKey(), e.getValue()))
                                        .collect(Collectors.joining(","));
      // Delete pods with same label selector
      client.pods()
            .inNamespace(namespace)
            .withLabelSelector(labelSelector)
            .withGracePeriod(0)
            .delete();
      // Delete pvc with same label selector
      if (deletePVC) {
        // PVCs are matched by the same selector as the pods, so only PVCs carrying those labels
        // are removed.
        client.persistentVolumeClaims()
              .inNamespace(namespace)
              .withLabelSelector(labelSelector)
              .withGracePeriod(0)
              .delete();
      }
    }
  }

  /**
   * Force deletes the statefulsets of the release and their pods, and optionally their PVCs.
   *
   * @param deletePVC Whether to delete PVCs as well.
   */
  public void forceDeleteStatefulsets(String namespace, String releaseName, boolean deletePVC)
  {
    // Force deletes every StatefulSet of the release found at the time of listing.
    StatefulSetList statefulSetList = client.apps()
                                            .statefulSets()
                                            .inNamespace(namespace)
                                            .withLabelSelector(format(RELEASE_SELECTOR, releaseName))
                                            .list();
    forceDeleteStatefulsets(statefulSetList.getItems(), namespace, deletePVC);
  }

  public void forceDeleteOrphanedStatefulsets(
      Collection<String> deployedStatefulsets,
      String namespace,
      String releaseName
  )
  {
    // Lists all StatefulSets of the release to compare against the names still expected.
    StatefulSetList statefulSetList = client.apps()
                                            .statefulSets()
                                            .inNamespace(namespace)
                                            .withLabelSelector(format(RELEASE_SELECTOR, releaseName))
                                            .list();
    // A StatefulSet is orphaned when its name is absent from deployedStatefulsets: expected {a, b}
    // with a, b, c present deletes c. An empty collection deletes them all.
    List<StatefulSet> orphanedStatefulsets = statefulSetList.getItems()
                                                            .stream()
                                                            .filter(
                                                                sts -> !deployedStatefulsets.contains(sts.getMetadata()
                                                                                                         .getName())
                                                            )
                                                            .collect(Collectors.toList());
    // Orphans always lose their PVCs as well.
    forceDeleteStatefulsets(orphanedStatefulsets, namespace, true);
  }

  public void deleteDataPodsForRelease(String namespace, String releaseName)
  {
    // The selector requires both the release label and app.kubernetes.io/name=imply-data, and
    // deletion uses the normal grace period.
    client.pods()
          .inNamespace(namespace)
          .withLabelSelector(format(RELEASE_SELECTOR + ",app.kubernetes.io/name=imply-data", releaseName))
          .delete();
  }

  /**
   * True only if the pod exists and has a deletion timestamp; a pod already gone returns false.
   */
  public boolean isPodTerminatingInNamespace(String namespace, String podId)
  {
    Pod pod = client.pods()
                    .inNamespace(namespace)
                    .withName(podId)
                    .get();
    if (pod == null) {
      return false;
    }
    return pod.getMetadata().getDeletionTimestamp() != null;
  }

  public void evictPodForNamespace(String namespace, String podId)
  {
    // Eviction goes through the Eviction API, which honours PodDisruptionBudgets, unlike the plain
    // delete below.
    client.pods()
          .inNamespace(namespace)
          .withName(podId)
          .evict();
  }

  public void deletePodForNamespace(String namespace, String podId)
  {
    client.pods()
          .inNamespace(namespace)
          .withName(podId)
          .delete();
  }

  /**
   * A PVC counts as unused when no pod carrying the release label references it by claimName; pods
   * without the release label are not considered.
   */
  private List<PersistentVolumeClaim> getUnusedPVCsForRelease(String namespace, String releaseName)
  {
    List<PersistentVolumeClaim> pvcList = client.persistentVolumeClaims()
                                                .inNamespace(namespace)
                                                .withLabelSelector(format(RELEASE_SELECTOR, releaseName))
                                                .list()
                                                .getItems();
    // With no PVCs the pod listing is skipped.
    if (CollectionUtils.isEmpty(pvcList)) {
      return pvcList;
    }

    PodList podList = client.pods()
                            .inNamespace(namespace)
                            .withLabelSelector(format(RELEASE_SELECTOR, releaseName))
                            .list();

    return pvcList.stream()
                  .filter(pvc -> {
                    String pvcName = pvc.getMetadata().getName();
                    Stream<Pod> mountPods =  podList.getItems().stream()
                        .filter(pod -> {
                          // Only persistentVolumeClaim volumes can reference a PVC, so other
                          // volume types are filtered out before comparing claim names.
                          Stream<Volume> pvcVolumes = pod.getSpec().getVolumes().stream()
                              .filter(v -> v.getPersistentVolumeClaim() != null);
                          return pvcVolumes.anyMatch(v -> v.getPersistentVolumeClaim().getClaimName().equals(pvcName));
                        });
                    // The pod stream is built anew for each PVC, so consuming it with findAny is
                    // correct.
                    return !mountPods.findAny().isPresent();
                  })
                  .collect(Collectors.toList());
  }

  /**
   * Each PVC is deleted in its own namespace; failures are logged and skipped so the rest still
   * get deleted.
   */
  private void deletePVCs(List<PersistentVolumeClaim> pvcList)
  {
    pvcList.stream()
           .forEach(pvc -> {
             try {
               List<StatusDetails> deleted = client.persistentVolumeClaims()
                                                   .inNamespace(pvc.getMetadata().getNamespace())
                                                   .withName(pvc.getMetadata().getName())
                                                   .delete();
               // An empty StatusDetails list means nothing was deleted, e.g. the PVC was already
               // gone.
               if (deleted.isEmpty()) {
                 log.warn(
                     "Unable to delete PVC [%s] in namespace [%s]",
                     pvc.getMetadata().getName(),
                     pvc.getMetadata().getNamespace()
                 );
               }
             }
             catch (KubernetesClientException e) {
               log.warn(
                   e,
                   "Unable to delete PVC [%s] in namespace [%s]",
                   pvc.getMetadata().getName(),
                   pvc.getMetadata().getNamespace()
               );
             }
           });
  }

  /**
   * Deletes every PVC of the release that no release pod mounts, whatever its phase.
   */
  public void deleteUnusedPVCsForRelease(String namespace, String releaseName)
  {
    List<PersistentVolumeClaim> pvcList = getUnusedPVCsForRelease(namespace, releaseName);
    log.debug("Found [%d] unused PVCs in namespace [%s]", pvcList.size(), namespace);
    deletePVCs(pvcList);
  }

  public void deleteNonPendingUnusedPVCsForRelease(String namespace, String releaseName)
  {
    List<PersistentVolumeClaim> pvcList = getUnusedPVCsForRelease(namespace, releaseName);
    // Keeps only PVCs whose phase is known and not "pending" in any case: Bound is deleted,
    // Pending is kept, and a null status or phase is also kept.
    pvcList = pvcList.stream().filter(
        pvc -> {
          return Optional.ofNullable(pvc.getStatus())
                         .map(PersistentVolumeClaimStatus::getPhase)
                         .map(p -> !p.equalsIgnoreCase("pending"))
                         .orElse(false);
        }
    ).collect(Collectors.toList());
    log.debug("Found [%d] unused and non pending PVCs in namespace [%s]", pvcList.size(), namespace);
    deletePVCs(pvcList);
  }

  /**
   * Remove all worker configmaps of the release without checking for running task pods.
   *
   * @param namespace k8s namespace
   * @param releaseName helm release name
   */
  public void removeIngestConfigs(String namespace, String releaseName)
  {
    // Selects ConfigMaps of the release that carry an imply.io/worker_version label with any
    // value.
    List<ConfigMap> configMaps = client.configMaps()
                                       .inNamespace(namespace)
                                       .withLabel("app.kubernetes.io/instance", releaseName)
                                       .withLabel("imply.io/worker_version")
                                       .list()
                                       .getItems();

    // True skips the pod check, so every matched ConfigMap is deleted even if pods still use it.
    deleteIngestConfigMaps(configMaps, namespace, true);
  }

  /**
   * Remove worker configmaps if
   * 1. Their version differs from the current worker version
   * 2. There are no pods using that configmap version
   *
   * @param namespace k8s namespace
   * @param releaseName helm release name
   * @param currentWorkerVersion current worker version
   */
  public void cleanupUnusedIngestConfigs(String namespace, String releaseName, String currentWorkerVersion)
  {
    // search for ingest worker configmaps that are not of the current version
    List<ConfigMap> configMaps = client.configMaps()
                                       .inNamespace(namespace)
                                       .withLabel("app.kubernetes.io/instance", releaseName)
                                       .withLabel("imply.io/worker_version")
                                       .withLabelNotIn("imply.io/worker_version", currentWorkerVersion)
                                       .list()
                                       .getItems();

    // False enables the pod check, so a ConfigMap survives while any pod has its worker version.
    deleteIngestConfigMaps(configMaps, namespace, false);
  }

  private void deleteIngestConfigMaps(
      List<ConfigMap> configMaps,
      String namespace,
      boolean skipPendingPodsCheck
  )
  {
    // Each ConfigMap costs one pod listing across the whole namespace, not only the release; a
    // ConfigMap is deleted when that listing is empty, e.g. version v1 with no v1 pods.
    configMaps.stream()
              .filter(cm -> skipPendingPodsCheck ||
                            client.pods()
                                  .inNamespace(namespace)
                                  .withLabel(
                                      "imply.io/worker_version",
                                      cm.getMetadata().getLabels().get("imply.io/worker_version")
                                  )
                                  .list()
                                  .getItems()
                                  .stream()
                                  .count() == 0
              )
              .forEach(cm -> client.resource(cm).delete());
  }

  /**
   * Deletes all peon Jobs in the namespace; any exception is logged and swallowed, so callers
   * proceed even if cleanup failed.
   */
  public void maybeCleanupRunningDruidJobs(String namespace)
  {
    try {
      client.batch()
            .v1()
            .jobs()
            .inNamespace(namespace)
            .withLabel(DRUID_PEON_JOB_LABEL, "true")
            .delete();
    }
    catch (Exception e) {
      log.warn("Failed to delete running peon jobs for namespace [%s], message: '%s'", namespace, e.getMessage());
    }
  }

  public PodList getRunningDruidJobPods(
      String namespace,
      String workerVersion,
      String[] excludedTaskTypes
  )
  {
    // Label "notin" also matches pods lacking that label, so pods without a worker_version or task
    // type label are returned too; excludedTaskTypes lists task types to leave out.
    return client.pods()
                 .inNamespace(namespace)
                 .withLabel(DRUID_PEON_JOB_LABEL, "true")
                 .withLabelNotIn("imply.io/worker_version", workerVersion)
                 .withLabelNotIn(DRUID_TASK_TYPE_LABEL, excludedTaskTypes)
                 .list();
  }

  /**
   * Guice supplies the client through this constructor.
   */
  @Inject
  public KubernetesUtils(KubernetesClient client)
  {
    this.client = client;
  }
}
