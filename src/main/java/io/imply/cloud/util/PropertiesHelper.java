/*
 * Converts between maps and text in Java properties-file format. Writing goes through
 * Properties.store and then drops the first line, the date comment that store writes even when no
 * header is given. Reading goes through Properties.load. The sorted variants also order the entry
 * lines, so equal contents give identical text whatever the insertion order.
 */
package io.imply.cloud.util;

import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * General properties helper
 */
public class PropertiesHelper
{
  public static  String convertMapToPropertiesFileFormat(Map<String, Object> propertiesMap) {
    OutputStream baos = new ByteArrayOutputStream();
    Properties props = new Properties();

    for (Map.Entry<String, Object> entry : propertiesMap.entrySet()) {
      // Non-string values are stored in their toString form; for example, Integer 8080 becomes
      // 8080.
      props.setProperty(
          entry.getKey(),
          entry.getValue() instanceof String ? (String) entry.getValue() : entry.getValue().toString()
      );
    }

    try {
      // no header comment; the generated date line is stripped below
      props.store(baos, null);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    final String propertiesFileFormat = baos.toString();
    // and we need to strip/chomp the first line
    return propertiesFileFormat.replaceFirst("^#.*\n", "");
  }

  public static  Map<String, String> convertPropertiesFileToMap(String data) {
    // Null or empty input gives an empty immutable map without loading anything.
    if (data == null || data.isEmpty()) {
      return ImmutableMap.of();
    } else {
      Properties props = new Properties();
      try {
        props.load(new StringReader(data));
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
      // Keys and values both come back as strings.
      return props.entrySet()
                  .stream()
                  .collect(Collectors.toMap(x -> x.getKey().toString(), x -> x.getValue().toString()));
    }
  }

  public static  String convertPropertiesToSortedPropertiesFileString(Properties props) throws IOException
  {
    byte[] contents;
    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      // no header comment; the generated date line is stripped below
      props.store(os, null);
      contents = os.toByteArray();
    }

    // store writes each entry on one line and escapes embedded line breaks, so sorting the lines
    // sorts the entries.
    String stringContent = new String(contents, StandardCharsets.UTF_8);
    // need to strip/chomp the first line
    stringContent = stringContent.replaceFirst("^#.*\n", "");
    // sort it
    String[] serializedProps = stringContent.split("\n");
    // split drops the trailing empty piece, so b=2\na=1\n becomes a=1\nb=2 with no final newline.
    Arrays.sort(serializedProps);
    return String.join("\n", serializedProps);
  }

  public static String convertPropertiesToSortedPropertiesFileString(Map<String, Object> propertiesMap) throws IOException
  {
    Properties props = org.apache.commons.collections4.MapUtils.toProperties(propertiesMap);
    // store writes only string values, so each value is first replaced by its toString form.
    props.replaceAll((k, v) -> v.toString());
    return convertPropertiesToSortedPropertiesFileString(props);
  }
}
