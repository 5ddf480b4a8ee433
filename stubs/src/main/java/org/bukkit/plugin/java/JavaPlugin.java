// Stand-in for the server API: a plug-in's main class, with its data folder, config.yml, commands
// and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private File configFile;
    private Logger logger;
    private Map<String, Object> configValues;
    private ConfigurationSection config;

    // Called by the server before onEnable.
    public final void init(String name, File dataFolder) {
        configFile = new File(dataFolder, "config.yml");
        logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * Any PluginCommand in the map is returned here, while Bukkit returns only a command owned by
     * this plug-in.
     */
    public PluginCommand getCommand(String name) {
        return Bukkit.getServer().getCommandMap().getCommand(name) instanceof PluginCommand command ? command : null;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Copies the jar's config.yml into the data folder, unless a file is there already.
     */
    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }

        try (InputStream input = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            configFile.getParentFile().mkdirs();
            Files.copy(input, configFile.toPath());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public ConfigurationSection getConfig() {
        if (config == null) {
            reloadConfig();
        }

        return config;
    }

    /**
     * Unlike Bukkit, no defaults from the jar's config.yml are attached, so a key missing from the
     * file reads as absent.
     */
    public void reloadConfig() {
        configValues = null;

        if (configFile.exists()) {
            try (Reader reader = Files.newBufferedReader(configFile.toPath())) {
                configValues = new Yaml().load(reader);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }

        // An empty file holds no values at all.
        if (configValues == null) {
            configValues = new LinkedHashMap<>();
        }

        config = new ConfigurationSection(configValues);
    }

    public void saveConfig() {
        getConfig();

        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

        try {
            configFile.getParentFile().mkdirs();
            Files.writeString(configFile.toPath(), new Yaml(options).dump(configValues));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
