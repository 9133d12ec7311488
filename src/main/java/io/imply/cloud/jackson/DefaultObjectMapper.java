package io.imply.cloud.jackson;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import io.imply.cloud.model.CIDR;
import io.imply.cloud.model.ComparableVersion;

/**
 * The project's ObjectMapper (JSON, or YAML with a YAMLFactory): Guava collections, Joda
 * DateTime/Period as ISO-8601 strings, ComparableVersion and CIDR as strings, and unknown
 * properties ignored, so stored entities, settings and outside answers with extra fields still
 * read.
 */
public class DefaultObjectMapper extends ObjectMapper
{
  private static final long serialVersionUID = -4418311722713425861L;

  public DefaultObjectMapper()
  {
    this(null);
  }

  public DefaultObjectMapper(JsonFactory factory)
  {
    super(factory);
    registerModule(new GuavaModule());
    registerModule(new JodaModule());
    registerModule(
        new SimpleModule(DefaultObjectMapper.class.getSimpleName())
            .addSerializer(ComparableVersion.class, new ComparableVersionSerializer())
            .addSerializer(CIDR.class, new CIDRSerializer())
    );

    configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // The models name their JSON properties explicitly; other getters, fields and setters stay out.
    configure(MapperFeature.AUTO_DETECT_GETTERS, false);
    configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
    configure(MapperFeature.AUTO_DETECT_FIELDS, false);
    configure(MapperFeature.AUTO_DETECT_SETTERS, false);
    configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    // The *WithExtendedInfo answers unwrap typed entities (accounts, clusters) into their own JSON.
    configure(SerializationFeature.FAIL_ON_UNWRAPPED_TYPE_IDENTIFIERS, false);
  }
}
