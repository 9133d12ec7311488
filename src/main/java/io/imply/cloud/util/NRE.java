/*
 * Not-found exception whose message joins the entity class's simple name and the id, e.g.
 * NRE(Cluster.class, "c1") reads Cluster [c1] was not found.
 */
package io.imply.cloud.util;

import org.skife.jdbi.v2.exceptions.NoResultsException;

/**
 * A resource not found exception
 */
public class NRE extends NoResultsException
{
  private static final long serialVersionUID = -4484047650542555831L;
  private static final String MESSAGE = "%s [%s] was not found";

  public NRE(Class<?> entity, String id)
  {
    super(
        String.format(
            MESSAGE,
            entity.getSimpleName(),
            id
        ),
        null
    );
  }
}
