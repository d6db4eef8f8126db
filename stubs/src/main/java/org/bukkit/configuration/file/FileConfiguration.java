// Stand-in for Bukkit's FileConfiguration: the top-level keys of a YAML file.
package org.bukkit.configuration.file;

import java.util.Map;

public abstract class FileConfiguration {

    private final Map<?, ?> values;

    protected FileConfiguration(Map<?, ?> values) {
        this.values = values;
    }

    public String getString(String path, String def) {
        // Dotted paths are not split here, unlike Bukkit.
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }
}
