package io.imply.cloud;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used on classes and methods that are excluded from test coverage
 * but are not explicitly excluded
 * via <code>jacoco-maven-plugin</code> global configuration.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcludeFromJacocoGeneratedReport
{
}
