/*
 * Wraps one injected ObjectMapper for serializing, parsing and merging JSON. The merge methods
 * turn both sides into trees and apply the overlay as a JSON Merge Patch. Every method rethrows
 * unchecked exceptions as they are and wraps checked ones in JsonException, except isJson, which
 * reports failure as false.
 */
package io.imply.cloud.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonpatch.mergepatch.JsonMergePatch;
import com.google.common.base.Throwables;

import io.imply.cloud.Constants;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JSON
{
  private final ObjectMapper mapper;

  @Inject
  public JSON(ObjectMapper mapper)
  {
    this.mapper = mapper;
  }

  public ObjectMapper getObjectMapper()
  {
    return mapper;
  }

  public boolean isJson(String json)
  {
    try {
      // Any parse failure, including input that is valid JSON but not an object (an array or a
      // bare number, for example), gives false.
      mapper.readValue(json, Constants.MAP_TYPE);
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  public String toJson(Object value)
  {
    return toJson(value, false);
  }

  public String toJson(Object value, boolean pretty)
  {
    try {
      if (pretty) {
        // The pretty form uses the mapper's default pretty printer. Both branches otherwise share
        // the mapper's configuration.
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
      }
      else {
        return mapper.writeValueAsString(value);
      }
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new JsonException(e);
    }
  }

  public byte[] toJsonBytes(Object value)
  {
    try {
      return mapper.writeValueAsBytes(value);
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new JsonException(e);
    }
  }

  public Map<String, Object> fromJson(String json)
  {
    return fromJson(json, Constants.MAP_TYPE);
  }

  @SuppressWarnings("unchecked")
  public <T> T fromJson(String json, TypeReference<T> type)
  {
    try {
      // The cast is unchecked. The mapper builds the generic type from the TypeReference, but
      // nothing verifies it against T.
      return (T) mapper.readValue(json, type);
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new JsonException(e);
    }
  }

  public <T> T fromJson(String json, Class<T> type)
  {
    try {
      return mapper.readValue(json, type);
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new JsonException(e);
    }
  }

  @SuppressWarnings("unchecked")
  public <T> T merge(T base, T overlay)
  {
    try {
      JsonNode original = mapper.valueToTree(base);
      JsonNode patch = mapper.valueToTree(overlay);

      // The merged tree is read back as base's runtime class, so base must be non-null. A null
      // member in the overlay tree removes that field from base under merge-patch rules. Whether
      // null fields reach the tree depends on the mapper's inclusion settings.
      return (T) mapper.treeToValue(JsonMergePatch.fromJson(patch).apply(original), base.getClass());
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new JsonException(e);
    }
  }

  @SuppressWarnings("unchecked")
  public <T> T merge(T base, String overlay)
  {
    try {
      JsonNode original = mapper.valueToTree(base);
      // The overlay text is parsed as-is, so an invalid string surfaces as JsonException.
      JsonNode patch = mapper.readTree(overlay);

      return (T) mapper.treeToValue(JsonMergePatch.fromJson(patch).apply(original), base.getClass());
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new JsonException(e);
    }
  }

  public String mergeJson(String base, String overlay)
  {
    try {
      // A null or empty base or overlay is treated as "{}". For example, mergeJson("{\"a\":1}",
      // "") returns {"a":1}.
      JsonNode original = mapper.readTree(org.apache.commons.lang3.StringUtils.getIfEmpty(base, () -> "{}"));
      JsonNode patch = mapper.readTree(org.apache.commons.lang3.StringUtils.getIfEmpty(overlay, () -> "{}"));

      return mapper.writeValueAsString(JsonMergePatch.fromJson(patch).apply(original));
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new JsonException(e);
    }
  }

  public JsonNode mergeJson(JsonNode base, JsonNode overlay)
  {
    try {
      return JsonMergePatch.fromJson(overlay).apply(base);
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new JsonException(e);
    }
  }

  /**
   * Unchecked wrapper for checked Jackson and merge-patch exceptions. The original exception is
   * kept as its cause.
   */
  public static class JsonException extends RuntimeException
  {
    public JsonException(Throwable e)
    {
      super(e);
    }
  }
}
