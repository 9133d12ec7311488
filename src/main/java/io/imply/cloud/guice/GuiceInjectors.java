package io.imply.cloud.guice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;

import io.imply.cloud.cache.Cache;
import io.imply.cloud.cache.CaffeineCache;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.ConfigServerConfig;
import io.imply.cloud.config.DefaultsConfig;
import io.imply.cloud.config.MapboxConfig;
import io.imply.cloud.config.RefreshableConstantsConfig;
import io.imply.cloud.guice.annotations.LazySingleton;
import io.imply.cloud.guice.annotations.Yaml;
import io.imply.cloud.http.HttpClientModule;
import io.imply.cloud.jackson.JacksonModule;
import io.imply.cloud.persistence.PersistenceModule;
import io.imply.cloud.persistence.SQLStorageConnectorModule;
import io.imply.cloud.security.SecurityModule;
import io.imply.cloud.util.Logger;
import io.imply.telemetry.Emitter;
import io.imply.telemetry.LoggingEmitter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.validation.Validation;
import javax.validation.Validator;

/**
 * Builds the startup injector: the settings and the config objects bound from them, the lifecycle
 * scopes, the JSON and YAML object mappers with the Jackson modules of every
 * {@link ApplicationModule}, the validator, the metadata store, security, the outgoing HTTP client, the
 * cache and the telemetry emitter: what every command needs before its own modules.
 * <p>
 * The settings are the properties file named by the system property {@value #PROPERTIES_FILE}
 * (default {@value #DEFAULT_PROPERTIES_FILE}, read when it exists), overlaid by the system
 * properties.
 */
public class GuiceInjectors
{
  private static final Logger log = new Logger(GuiceInjectors.class);

  public static final String PROPERTIES_FILE = "imply.properties";
  public static final String DEFAULT_PROPERTIES_FILE = "conf/imply.properties";

  public static Injector makeStartupInjector()
  {
    return Guice.createInjector(makeStartupModules());
  }

  /**
   * The modules of the startup injector; every injector of the program is built on them.
   */
  public static List<Module> makeStartupModules()
  {
    final Properties properties = loadProperties();
    final List<ApplicationModule> applicationModules = getApplicationModules();

    final List<Module> modules = new ArrayList<>();
    modules.add(binder -> {
      binder.bind(Properties.class).toInstance(properties);
      binder.bind(Validator.class).toInstance(Validation.buildDefaultValidatorFactory().getValidator());
      JsonConfigProvider.bind(binder, "application", ApplicationConfig.class);
      JsonConfigProvider.bind(binder, "refreshableConstants", RefreshableConstantsConfig.class);
      JsonConfigProvider.bind(binder, "configServer", ConfigServerConfig.class);
      JsonConfigProvider.bind(binder, "defaults", DefaultsConfig.class);
      JsonConfigProvider.bind(binder, "mapbox", MapboxConfig.class);
      binder.bind(Cache.class).to(CaffeineCache.class).in(LazySingleton.class);
      binder.bind(Emitter.class).to(LoggingEmitter.class).in(LazySingleton.class);
      binder.requestInjection(new ObjectMapperSetup(applicationModules));
    });
    modules.add(new LifecycleModule());
    modules.add(new JacksonModule());
    modules.add(new PersistenceModule());
    modules.add(new SQLStorageConnectorModule());
    modules.add(new SecurityModule());
    modules.add(new HttpClientModule());
    modules.addAll(applicationModules);
    return modules;
  }

  public static List<ApplicationModule> getApplicationModules()
  {
    return ImmutableList.copyOf(ServiceLoader.load(ApplicationModule.class));
  }

  private static Properties loadProperties()
  {
    final Properties properties = new Properties();
    final Path file = Paths.get(System.getProperty(PROPERTIES_FILE, DEFAULT_PROPERTIES_FILE));
    if (Files.exists(file)) {
      try (InputStream in = Files.newInputStream(file)) {
        properties.load(in);
      }
      catch (IOException e) {
        throw new RuntimeException("Unable to read properties file " + file, e);
      }
      log.info("Loaded properties from [%s]", file);
    } else if (System.getProperty(PROPERTIES_FILE) != null) {
      throw new IllegalArgumentException("Properties file " + file + " does not exist");
    }
    properties.putAll(System.getProperties());
    return properties;
  }

  /**
   * Registers the Jackson modules with the injector's mappers, and resolves their @JacksonInject
   * values from that injector.
   */
  private static class ObjectMapperSetup
  {
    private final List<ApplicationModule> applicationModules;

    ObjectMapperSetup(List<ApplicationModule> applicationModules)
    {
      this.applicationModules = applicationModules;
    }

    @Inject
    public void setUp(Injector injector, ObjectMapper jsonMapper, @Yaml ObjectMapper yamlMapper)
    {
      for (ObjectMapper mapper : ImmutableList.of(jsonMapper, yamlMapper)) {
        for (ApplicationModule applicationModule : applicationModules) {
          mapper.registerModules(applicationModule.getJacksonModules());
        }
        mapper.setInjectableValues(new GuiceInjectableValues(injector));
      }
    }
  }
}
