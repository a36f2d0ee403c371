// Stand-in for the Bukkit API: a plugin's main class, with its server, logger and
// config.yml in its data folder, read and written through YamlConfiguration.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public abstract class JavaPlugin {
	private Server server;
	private File configFile;
	private Logger logger;
	private YamlConfiguration config;

	public void init(Server server, File dataFolder, String name) {
		this.server = server;
		this.configFile = new File(dataFolder, "config.yml");
		this.logger = new Logger(name, null) {
			@Override
			public void log(LogRecord record) {
				server.print("[" + name + "] " + record.getMessage());
			}
		};
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return logger;
	}

	public YamlConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		// No defaults from a config.yml inside the jar are attached here, unlike Bukkit's
		// reloadConfig.
		config = configFile.exists() ? YamlConfiguration.loadConfiguration(configFile) : new YamlConfiguration();
	}

	public void saveConfig() {
		try {
			configFile.getParentFile().mkdirs();
			getConfig().save(configFile);
		} catch (IOException e) {
			logger.severe("Could not save " + configFile + ": " + e);
		}
	}
}
