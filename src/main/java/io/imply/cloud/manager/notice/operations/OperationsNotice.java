/*
 * Base for notices run by the system itself. By default it is bound to no entity, each call makes
 * a new request id, and the requester is always "SYSTEM".
 */
package io.imply.cloud.manager.notice.operations;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;

import java.util.UUID;

public abstract class OperationsNotice extends Notice
{
  public OperationsNotice(ManagerToolbox toolbox)
  {
    // The cast picks the EntityType constructor overload of Notice, so this notice is bound to no
    // entity type.
    super(toolbox, (EntityType) null);
  }

  public OperationsNotice(ManagerToolbox toolbox, Info info)
  {
    super(toolbox, info);
  }

  @Override
  public String getRequestId()
  {
    // Keeps the first 23 characters of a random UUID, which are the first four hex groups with
    // their dashes: 8+1+4+1+4+1+4 = 23. Each call returns a different id.
    return UUID.randomUUID().toString().substring(0, 23);
  }

  @Override
  public String getRequesterId()
  {
    return "SYSTEM";
  }

}
