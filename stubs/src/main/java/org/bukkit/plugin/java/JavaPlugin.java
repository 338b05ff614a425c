// Bukkit API stand-in, written from its callers.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private String name;
	private FileConfiguration config;

	/** Called by the server, with the name from plugin.yml, before the plug-in is enabled. */
	public final void init(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public Server getServer() {
		return server;
	}

	private File getConfigFile() {
		return new File("plugins/" + name, "config.yml");
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	/** Reads plugins/<name>/config.yml, with the config.yml in the jar as its defaults. */
	public void reloadConfig() {
		// Malformed YAML throws here; Bukkit logs it and uses an empty config.
		try (InputStream in = getConfigFile().exists() ? new FileInputStream(getConfigFile()) : null;
				InputStream defaults = getClass().getResourceAsStream("/config.yml")) {
			config = new FileConfiguration(in, defaults);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the config.yml in the jar to plugins/<name>/config.yml, unless that exists. */
	public void saveDefaultConfig() {
		if (!getConfigFile().exists()) {
			getConfigFile().getParentFile().mkdirs();
			try (InputStream defaults = getClass().getResourceAsStream("/config.yml")) {
				Files.copy(defaults, getConfigFile().toPath());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public void saveConfig() {
		try {
			getConfig().save(getConfigFile());
		} catch (IOException e) {
			// Bukkit's saveConfig logs this failure instead of throwing it.
			throw new UncheckedIOException(e);
		}
	}
}
