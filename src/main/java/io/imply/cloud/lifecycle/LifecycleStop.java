/*
 * Method annotation kept at runtime, so reflection can find methods marked as lifecycle stop
 * hooks.
 */
package io.imply.cloud.lifecycle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LifecycleStop
{
}
