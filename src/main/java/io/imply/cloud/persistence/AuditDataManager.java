/*
 * Records audit entries and reads one back by its request id.
 */
package io.imply.cloud.persistence;

import io.imply.cloud.model.AuditEntry;

public interface AuditDataManager
{
  String insert(AuditEntry auditEntry);

  AuditEntry get(String requestId);
}
