// Stand-in for Bukkit's YamlConfiguration: a configuration read from and written to YAML through
// snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    /** The file's settings; empty, with the fault printed, when it is missing or not valid YAML. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath()));
        } catch (IOException | YAMLException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    @SuppressWarnings("unchecked")
    public void loadFromString(String contents) {
        map.clear();
        // A document whose top level is a list or a plain value leaves the section empty here,
        // where Bukkit throws InvalidConfigurationException.
        if (new Yaml().load(contents) instanceof Map<?, ?> root) {
            map.putAll((Map<String, Object>) root);
        }
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(map);
    }
}
