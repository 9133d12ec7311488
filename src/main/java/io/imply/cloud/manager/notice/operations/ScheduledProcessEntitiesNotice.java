/*
 * A Guice singleton variant of ProcessEntitiesNotice that adds no behavior; it only passes the
 * toolbox and injector to the parent constructor.
 */
package io.imply.cloud.manager.notice.operations;

import com.google.inject.Injector;
import com.google.inject.Singleton;

import io.imply.cloud.manager.ManagerToolbox;

import javax.inject.Inject;

@Singleton
public class ScheduledProcessEntitiesNotice extends ProcessEntitiesNotice
{
  @Inject
  public ScheduledProcessEntitiesNotice(
      ManagerToolbox toolbox,
      Injector injector
  )
  {
    super(toolbox, injector);
  }
}
