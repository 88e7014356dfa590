// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** The contents of a plug-in's plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        this((Map<?, ?>) new Yaml().load(stream));
    }

    public PluginDescriptionFile(Reader reader) {
        this((Map<?, ?>) new Yaml().load(reader));
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this(Map.of("name", pluginName, "version", pluginVersion, "main", mainClass));
    }

    private PluginDescriptionFile(Map<?, ?> map) {
        // A missing key gives the text "null" here, while Bukkit throws
        // InvalidDescriptionException when name, version or main is missing.
        this.name = String.valueOf(map.get("name"));
        this.version = String.valueOf(map.get("version"));
        this.main = String.valueOf(map.get("main"));
        this.description = map.get("description") == null ? null : String.valueOf(map.get("description"));
        if (map.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, node) -> permissionDefaults.put(String.valueOf(permission),
                    node instanceof Map<?, ?> n && n.get("default") != null ? String.valueOf(n.get("default")) : "op"));
        }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getDescription() { return description; }
    public String getFullName() { return name + " v" + version; }
    /** Each permission declared under permissions:, with its default (op, not op, true or false). */
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
