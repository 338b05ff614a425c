// Bukkit API stand-in, written from its callers.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
	/**
	 * get never reads these defaults, and only copyDefaults(true) copies them in; Bukkit's get
	 * falls back to defaults for any missing path.
	 */
	private final Map<String, Object> defaults;

	/** Reads both YAML texts; a missing one (null) reads as empty. */
	public FileConfiguration(InputStream in, InputStream defaults) {
		super(read(in));
		this.defaults = read(defaults);
	}

	private static Map<String, Object> read(InputStream in) {
		Map<String, Object> values = in == null ? null : new Yaml().<Map<String, Object>>load(in);
		return values == null ? new LinkedHashMap<String, Object>() : values;
	}

	public Options options() {
		return new Options();
	}

	public class Options {
		/** With true, every path missing from the file is filled from the defaults. */
		public Options copyDefaults(boolean value) {
			if (value) {
				copy(defaults, values);
			}
			return this;
		}
	}

	@SuppressWarnings("unchecked")
	private static void copy(Map<String, Object> from, Map<String, Object> to) {
		for (Map.Entry<String, Object> entry : from.entrySet()) {
			Object value = to.get(entry.getKey());
			if (value == null) {
				to.put(entry.getKey(), entry.getValue());
			} else if (value instanceof Map && entry.getValue() instanceof Map) {
				copy((Map<String, Object>) entry.getValue(), (Map<String, Object>) value);
			}
		}
	}

	public void save(File file) throws IOException {
		try (Writer writer = new OutputStreamWriter(Files.newOutputStream(file.toPath()), "UTF-8")) {
			new Yaml().dump(values, writer);
		}
	}
}
