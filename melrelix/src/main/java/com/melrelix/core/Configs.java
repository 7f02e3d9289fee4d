package com.melrelix.core;

import com.melrelix.core.config.BooleanConfig;
import com.melrelix.core.config.Config;
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.messaging.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * The program's settings. Each setting is a typed {@link Config} whose default comes from the
 * resource melrelix.yaml or from an annotated constant registered with {@link #addConfigs}.
 * <p>
 * A value is looked up, first match wins, in: the connected config service; the cluster's
 * configs map (a value set there, once {@link #setHazelcast} was called); a system property of
 * the setting's name; an environment variable of that name, or of its upper-case form with dots
 * as underscores (melrelix.user.service gives MELRELIX_USER_SERVICE); the default. Values in text
 * form are parsed by the setting's type.
 */
public class Configs {

	static final Logger logger = LogUtils.getLogger(Configs.class);

	private static final String DEFAULTS_RESOURCE = "melrelix.yaml";
	private static final String CONFIG_SERVICE = "MELRELIX_CONFIG_SERVICE";

	/**
	 * Read by get while addConfigs may still be writing, hence a concurrent map.
	 */
	private static final Map<String, Config<?>> configs = new ConcurrentHashMap<>();

	/**
	 * The config service once loaded, null if none is configured. Public so that Kotlin reads it
	 * as Configs.service; Java callers use {@link #getService()}.
	 */
	public static volatile ConfigService service = null;
	/**
	 * Guarded by getService's lock. It is set before loading, so a failed load is not tried again.
	 */
	private static boolean serviceLoaded = false;
	private static volatile HazelcastInstance hazelcast = null;

	static {
		// Defaults are in place before the first lookup.
		loadDefaults();
	}

	/**
	 * Reads the defaults resource: each entry is a setting name with its type (string, integer,
	 * boolean or period), its default and, optionally, secret: true.
	 */
	private static void loadDefaults() {
		try (InputStream stream = Configs.class.getClassLoader().getResourceAsStream(DEFAULTS_RESOURCE)) {
			if (stream == null) {
				// Without the resource, only settings registered by addConfigs have defaults.
				Localise.logFatal(logger, "Configuration defaults %1$s not found", DEFAULTS_RESOURCE);
				return;
			}
			Map<String, Map<String, Object>> entries = new Yaml().load(stream);
			for (Map.Entry<String, Map<String, Object>> entry : entries.entrySet()) {
				String name = entry.getKey();
				Map<String, Object> fields = entry.getValue();
				String type = String.valueOf(fields.get("type"));
				// A missing default becomes the text "null".
				String value = String.valueOf(fields.get("default"));
				// Only a YAML boolean true marks a secret; the quoted text "true" does not.
				boolean secret = Boolean.TRUE.equals(fields.get("secret"));
				Config<?> config;
				switch (type) {
				case "string":
					config = new StringConfig(name, "", value, secret, false, false);
					break;
				case "integer":
					config = new IntegerConfig(name, "", Integer.valueOf(value), IntegerConfig.DEFAULT_MIN_VALUE,
							IntegerConfig.DEFAULT_MAX_VALUE, secret, false, false);
					break;
				case "boolean":
					config = new BooleanConfig(name, "", Boolean.valueOf(value), secret, false, false);
					break;
				case "period":
					config = new PeriodConfig(name, "", new Period(value), PeriodConfig.DEFAULT_MIN_VALUE,
							PeriodConfig.DEFAULT_MAX_VALUE, PeriodConfig.DEFAULT_MIN_UNIT, PeriodConfig.DEFAULT_MAX_UNIT,
							secret, false, false);
					break;
				default:
					// Thrown from the static initialiser, so the class fails to initialise and
					// every later use fails too.
					throw new IllegalArgumentException(
							Localise.format("Unknown type %1$s of configuration %2$s", type, name));
				}
				configs.put(name, config);
			}
		} catch (IOException e) {
			Localise.logFatal(logger, e, "Could not read configuration defaults %1$s - %2$s", DEFAULTS_RESOURCE,
					e.getMessage());
		}
	}

	/**
	 * @param name Setting name
	 * @return the value, of the setting's type; for a name with no default, the text of a system
	 *         property or environment variable, else null
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(String name) {
		return (T) getValue(name);
	}

	/**
	 * The value for an operating system: the setting name + "." + the OS label (for example
	 * melrelix.file.log.windows) if that has a value, else the setting itself.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(String name, Program.OS os) {
		Object value = getValue(name + "." + os.getLabel());
		return (T) (value != null ? value : getValue(name));
	}

	private static Object getValue(String name) {
		Config<?> config = configs.get(name);
		ConfigService configService = service;
		// A read failure is logged, and the lookup goes on to the later sources.
		if (configService != null && configService.isConnected()) {
			try {
				String value = configService.getProperty(name);
				if (value != null) {
					return parse(config, name, value);
				}
			} catch (ServiceException e) {
				Localise.logWarn(logger, "Could not read %1$s from config service %2$s - %3$s", name,
						configService.getServiceName(), e.getMessage());
			}
		}
		if (isClustered()) {
			Config<?> clusterConfig = Hazelcast.getConfigMap(hazelcast).get(name);
			// A cluster entry still at its default does not mask system properties or environment
			// variables.
			if (clusterConfig != null && !clusterConfig.isDefault()) {
				return clusterConfig.getValue();
			}
		}
		String value = System.getProperty(name);
		if (value == null) {
			value = System.getenv(name);
		}
		if (value == null) {
			String envName = name.toUpperCase().replace('.', '_');
			// Skipped when the name is already in upper-case form, such as MELRELIX_CLOUD, to
			// avoid the same lookup twice.
			if (!envName.equals(name)) {
				value = System.getenv(envName);
			}
		}
		if (value != null) {
			return parse(config, name, value);
		}
		// An unknown name with no value anywhere gives null.
		return config != null ? config.getValue() : null;
	}

	/**
	 * A value that is not valid for the setting's type is logged and the setting's own value used.
	 */
	private static Object parse(Config<?> config, String name, String value) {
		if (config == null) {
			return value;
		}
		try {
			// A duplicate is parsed, so the registered setting keeps its value. EXTERNAL marks
			// text that comes from outside the program.
			return config.duplicate().set(value, Config.Type.EXTERNAL).getValue();
		} catch (IllegalArgumentException e) {
			Localise.logError(logger, "Invalid value %1$s for %2$s, using %3$s - %4$s", value, name,
					config.getValue(), e.getMessage());
			// The fallback is the setting's current value, not necessarily its default.
			return config.getValue();
		}
	}

	/**
	 * @return the default of the setting, null if it has none
	 */
	public static Object getDefault(String name) {
		Config<?> config = configs.get(name);
		return config != null ? config.getDefault() : null;
	}

	/**
	 * @return a copy of the setting: the cluster's one once clustered, else the local one; null if
	 *         the name is not known
	 */
	public static Config<?> getConfig(String name) {
		if (isClustered()) {
			Config<?> clusterConfig = Hazelcast.getConfigMap(hazelcast).get(name);
			if (clusterConfig != null) {
				return clusterConfig;
			}
		}
		Config<?> config = configs.get(name);
		return config != null ? config.duplicate() : null;
	}

	/**
	 * A value naming an existing file gives the first line of that file, any other value is the
	 * password itself.
	 *
	 * @throws IOException if the password file cannot be read
	 */
	public static String getPassword(String name) throws IOException {
		String value = get(name);
		// Any value that is not an existing file, a missing one included, is the password itself.
		// An empty file gives "".
		if (value != null && new File(value).isFile()) {
			List<String> lines = Files.readAllLines(new File(value).toPath(), StandardCharsets.UTF_8);
			return lines.isEmpty() ? "" : lines.get(0).trim();
		}
		return value;
	}

	/**
	 * Registers the settings declared by the static String constants of a class annotated with
	 * StringConfig, BooleanConfig, IntegerConfig or PeriodConfig.Annotation; the constant's value is
	 * the setting name. Once clustered, settings not yet in the cluster's configs map are added to
	 * it.
	 */
	public static void addConfigs(Class<?> clazz) {
		for (Field field : clazz.getDeclaredFields()) {
			// Only static String fields can name a setting; createConfig skips those without an
			// annotation.
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
				Config<?> config = createConfig(field);
				if (config != null) {
					configs.put(config.getName(), config);
					if (isClustered()) {
						// putIfAbsent keeps a value the cluster already holds.
						Hazelcast.getConfigMap(hazelcast).putIfAbsent(config.getName(), config);
					}
				}
			}
		}
	}

	private static Config<?> createConfig(Field field) {
		StringConfig.Annotation stringConfig = field.getAnnotation(StringConfig.Annotation.class);
		BooleanConfig.Annotation booleanConfig = field.getAnnotation(BooleanConfig.Annotation.class);
		IntegerConfig.Annotation integerConfig = field.getAnnotation(IntegerConfig.Annotation.class);
		PeriodConfig.Annotation periodConfig = field.getAnnotation(PeriodConfig.Annotation.class);
		// A field carrying more than one annotation takes the first in the order string, boolean,
		// integer, period.
		if (stringConfig == null && booleanConfig == null && integerConfig == null && periodConfig == null) {
			return null;
		}
		String name;
		try {
			// Allows private constants to name settings.
			field.setAccessible(true);
			name = (String) field.get(null);
		} catch (IllegalAccessException e) {
			Localise.logError(logger, "Could not read configuration name %1$s.%2$s - %3$s",
					field.getDeclaringClass().getName(), field.getName(), e.getMessage());
			return null;
		}
		if (stringConfig != null) {
			return new StringConfig(name, stringConfig.description(), stringConfig.defaultValue(),
					stringConfig.secret(), stringConfig.startup(), stringConfig.hidden());
		}
		if (booleanConfig != null) {
			return new BooleanConfig(name, booleanConfig.description(), booleanConfig.defaultValue(),
					booleanConfig.secret(), booleanConfig.startup(), booleanConfig.hidden());
		}
		if (integerConfig != null) {
			return new IntegerConfig(name, integerConfig.description(), integerConfig.defaultValue(),
					integerConfig.minValue(), integerConfig.maxValue(), integerConfig.secret(),
					integerConfig.startup(), integerConfig.hidden());
		}
		return new PeriodConfig(name, periodConfig.description(), new Period(periodConfig.defaultValue()),
				periodConfig.minValue(), periodConfig.maxValue(), periodConfig.minUnit(), periodConfig.maxUnit(),
				periodConfig.secret(), periodConfig.startup(), periodConfig.hidden());
	}

	/**
	 * Loads the config service named by MELRELIX_CONFIG_SERVICE on first call (a short name such as
	 * "Foo" expands as {@link Service#getClassName} does).
	 *
	 * @return the config service while it is connected, else null (settings then come from this
	 *         program's own sources)
	 */
	public static synchronized ConfigService getService() {
		// The load happens once per JVM, and a later connection is not attempted.
		if (!serviceLoaded) {
			serviceLoaded = true;
			service = loadService();
		}
		// A service that has since disconnected gives null, and lookups fall back to other
		// sources.
		return service != null && service.isConnected() ? service : null;
	}

	public static boolean hasService() {
		return getService() != null;
	}

	private static ConfigService loadService() {
		// service is still null here, so the config service cannot supply its own class name.
		String className = Service.getClassName((String) get(CONFIG_SERVICE), Service.Type.CONFIG);
		if (StringUtils.isNullOrEmpty(className)) {
			return null;
		}
		try {
			Class<?> clazz = Class.forName(className);
			ConfigService configService = (ConfigService) clazz.getDeclaredConstructor().newInstance();
			// Registered before connect, so settings the service reads while connecting already
			// have defaults.
			addConfigs(clazz);
			configService.connect();
			return configService;
		} catch (ServiceException e) {
			Localise.logError(logger, "Could not connect config service %1$s - %2$s", className, e.getMessage());
		} catch (Exception | NoClassDefFoundError e) {
			Localise.logError(logger, "Could not load config service %1$s - %2$s", className, e.toString());
		}
		return null;
	}

	/**
	 * Keeps the cluster instance for settings and other managers, and adds the settings not yet in
	 * the cluster's configs map to it.
	 */
	public static void setHazelcast(HazelcastInstance instance) {
		hazelcast = instance;
		@SuppressWarnings("rawtypes")
		IMap<String, Config> map = Hazelcast.getConfigMap(instance);
		for (Config<?> config : configs.values()) {
			// putIfAbsent keeps values other members already put in the cluster.
			map.putIfAbsent(config.getName(), config);
		}
	}

	/**
	 * @return the instance given to {@link #setHazelcast}, null before
	 */
	public static HazelcastInstance getHazelcast() {
		return hazelcast;
	}

	/**
	 * @return true while the instance given to {@link #setHazelcast} is running
	 */
	public static boolean isClustered() {
		HazelcastInstance instance = hazelcast;
		// A shut-down instance counts as not clustered, so lookups fall back to local sources.
		return instance != null && instance.getLifecycleService().isRunning();
	}
}
