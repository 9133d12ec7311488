package io.imply.cloud.util;

import com.google.common.base.Objects;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MapUtils
{
  /**
   * deep merge the 2 maps, values hierarchy -> Map --> Set--> Other objects
   * @param original - map merged into in place
   * @param newMap - map whose entries are merged in
   */
  public static void deepMerge(Map original, Map newMap)
  {

    // Raw maps, so keys and values may be any object. The original must be mutable because it is
    // updated in place.
    for (Map.Entry e : (Set<Map.Entry>) newMap.entrySet()) {
      final Object key = e.getKey();
      final Object value = e.getValue();

      if (original.containsKey(key)) {
        final Object originalValue = original.get(key);
        // Equal values, including both null, leave the entry untouched.
        if (Objects.equal(originalValue, value)) {
          continue;
        }

        if (originalValue instanceof Set && value instanceof Set) {
          // Sets are unioned into a new HashSet, so the set instance previously held in original
          // is not modified.
          final Set set = new HashSet<>((Set) originalValue);
          set.addAll((Set) value);
          original.put(key, set);
          continue;
        }

        if (originalValue instanceof Map && value instanceof Map) {
          // Nested maps are copied before merging so the map previously stored under key stays
          // unchanged; newMap's entries win on conflicting keys.
          final Map map = new HashMap<>((Map) originalValue);
          original.put(key, map);
          deepMerge((Map) original.get(key), (Map) value);
          continue;
        }
      }

      // Overwrites the value unless both originalValue & value are Sets or both are Maps
      original.put(key, value);
    }
  }

  /**
   * Map merging logic; entries of newMap win and entries with null values are dropped
   * @param original - base map
   * @param newMap - overriding map
   * @return the merged map
   */
  public static Map<String, String> mergePropertyMap(Map<String, String> original, Map<String, String> newMap)
  {
    // A null side returns the other map itself, not a copy, and null values in it are not dropped.
    if (original == null) {
      return newMap;
    }

    if (newMap == null) {
      return original;
    }

    // The copy keeps original unmodified; putAll lets newMap win, so a null in newMap removes that
    // key from the result.
    final Map<String, String> mutableOriginal = new HashMap<>(original);
    mutableOriginal.putAll(newMap);
    // Use a streaming pipeline to drop the keys whose values are null
    return mutableOriginal.entrySet().stream().filter(x -> x.getValue() != null).collect(Collectors.toMap(
        Map.Entry::getKey,
        Map.Entry::getValue
    ));
  }


  /**
   * Clones the supplied map and adds all of the second map entries into the cloned map
   * @param first - map to clone
   * @param second - second map
   * @return the new map
   */
  public static <K, V> Map<K, V> putAll(Map<K, V> first, Map<K, V> second)
  {
    // Clone the first map and add everything from the second
    final Map<K, V> map = new HashMap<>(first);
    // Entries in second override those in first; neither input map is changed.
    map.putAll(second);
    return map;
  }
  
}
