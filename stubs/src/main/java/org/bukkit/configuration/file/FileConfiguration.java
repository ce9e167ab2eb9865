// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: a YAML file read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    public FileConfiguration(File file) {
        super(read(file));
    }

    private static Map<?, ?> read(File file) {
        if (!file.exists()) return null;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return new Yaml().load(reader);
        } catch (IOException e) {
            // Throws, where Bukkit's YamlConfiguration.loadConfiguration logs the error and
            // returns an empty configuration.
            throw new UncheckedIOException(e);
        }
    }
}
