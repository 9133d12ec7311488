/*
 * Checks that JsonConfigProvider fills TestConfig from the properties under the prefix "test."
 * makeInjector replaces the startup modules' Properties binding with the given properties and
 * binds the config. Each test builds its own injector, so no state passes between tests. Provision
 * either yields a filled config or throws ProvisionException.
 */
package io.imply.cloud.guice;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.ProvisionException;
import com.google.inject.TypeLiteral;
import com.google.inject.util.Modules;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.validation.constraints.NotNull;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class JsonConfigProviderTest
{
  public static class TestConfig
  {
    @JsonProperty
    @NotNull
    private String name;

    @JsonProperty
    private int count = 1;

    /**
     * The key keeps its dot, so test.dev.mode fills this field.
     */
    @JsonProperty("dev.mode")
    private boolean devMode;

    @JsonProperty
    private List<String> hosts;

    @JsonProperty
    private Map<String, Integer> limits;

    @JsonProperty
    private String quoted;
  }

  private static Injector makeInjector(Properties properties)
  {
    return Guice.createInjector(
        Modules.override(GuiceInjectors.makeStartupModules()).with(binder -> binder.bind(Properties.class).toInstance(properties)),
        binder -> JsonConfigProvider.bind(binder, "test", TestConfig.class)
    );
  }

  /**
   * Arguments are taken as key and value pairs in turn; an odd count runs past the end of the
   * array on the last key.
   */
  private static Properties properties(String... keysAndValues)
  {
    final Properties properties = new Properties();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return properties;
  }

  /**
   * tester.count and other.name sit outside the "test." prefix, and the test passes only if they
   * are ignored, since "not a number" would fail for count. A leading space before the limits JSON
   * is accepted, and a quoted JSON string yields its text without the quotes.
   */
  @Test
  public void testBindsPrefix()
  {
    final Injector injector = makeInjector(properties(
        "test.name", "alpha",
        "test.count", "5",
        "test.dev.mode", "true",
        "test.hosts", "[\"a\", \"b\"]",
        "test.limits", " {\"x\": 1}",
        "test.quoted", "\"{not json}\"",
        "tester.count", "not a number",
        "other.name", "beta"
    ));
    final TestConfig config = injector.getInstance(TestConfig.class);
    // TestConfig and Supplier<TestConfig> give the same instance.
    assertSame(config, injector.getInstance(Key.get(new TypeLiteral<Supplier<TestConfig>>() {})).get());
    assertEquals("alpha", config.name);
    assertEquals(5, config.count);
    assertTrue(config.devMode);
    assertEquals(ImmutableList.of("a", "b"), config.hosts);
    assertEquals(ImmutableMap.of("x", 1), config.limits);
    assertEquals("{not json}", config.quoted);
  }

  /**
   * A missing required field and an unterminated JSON list each fail with a message naming the
   * property; a non-numeric count only has to fail.
   */
  @Test
  public void testRejectsInvalidProperties()
  {
    final ProvisionException missing = assertThrows(
        ProvisionException.class,
        () -> makeInjector(properties("test.count", "2")).getInstance(TestConfig.class)
    );
    assertTrue(missing.getMessage().contains("test.name"), missing.getMessage());

    final ProvisionException badJson = assertThrows(
        ProvisionException.class,
        () -> makeInjector(properties("test.name", "alpha", "test.hosts", "[\"a\"")).getInstance(TestConfig.class)
    );
    assertTrue(badJson.getMessage().contains("test.hosts"), badJson.getMessage());

    assertThrows(
        ProvisionException.class,
        () -> makeInjector(properties("test.name", "alpha", "test.count", "many")).getInstance(TestConfig.class)
    );
  }
}
