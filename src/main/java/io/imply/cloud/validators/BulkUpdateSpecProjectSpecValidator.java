/*
 * Declares an empty annotation type with no members or meta-annotations.
 */
package io.imply.cloud.validators;

public @interface BulkUpdateSpecProjectSpecValidator
{
}
