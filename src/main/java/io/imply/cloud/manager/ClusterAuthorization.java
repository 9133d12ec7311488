package io.imply.cloud.manager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * Binds the cluster authorization filter to a resource class or method. value() names the path
 * parameter that holds the cluster id; a method's value wins over its class's.
 */
@NameBinding
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ClusterAuthorization
{
  String value() default "clusterId";
}
