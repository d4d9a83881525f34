// Stand-in for the Bukkit API's PluginDescriptionFile: what a plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors = new ArrayList<>();
    private final List<String> softDepend = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    /** Each declared permission node with its default: true, false, op or not op. */
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> yaml = new Yaml().load(stream);
        // Bukkit rejects a plugin.yml without name, version or main; this stub stores the text
        // null instead.
        name = String.valueOf(yaml.get("name"));
        version = String.valueOf(yaml.get("version"));
        main = String.valueOf(yaml.get("main"));
        if (yaml.get("author") != null) authors.add(String.valueOf(yaml.get("author")));
        if (yaml.get("authors") instanceof List<?> list) list.forEach(a -> authors.add(String.valueOf(a)));
        // Bukkit also reads depend and loadbefore; only softdepend is kept here.
        if (yaml.get("softdepend") instanceof List<?> list) list.forEach(d -> softDepend.add(String.valueOf(d)));
        if (yaml.get("commands") instanceof Map<?, ?> map) map.keySet().forEach(c -> commands.add(String.valueOf(c)));
        if (yaml.get("permissions") instanceof Map<?, ?> map) {
            map.forEach((node, value) -> permissionDefaults.put(String.valueOf(node),
                    value instanceof Map<?, ?> m && m.get("default") != null ? String.valueOf(m.get("default")) : "op"));
        }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getAuthors() { return authors; }
    public List<String> getSoftDepend() { return softDepend; }
    public List<String> getCommands() { return commands; }
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
