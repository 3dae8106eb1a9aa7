// Stand-in for Bukkit's PluginDescriptionFile: what a plugin's plugin.yml says (name, version, commands with
// their aliases).
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<String, Map<String, Object>>();

    public PluginDescriptionFile(String pluginName, String pluginVersion) {
        this.name = pluginName;
        this.version = pluginVersion;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getFullName() { return name + " v" + version; }

    /** The commands section: name -> {aliases: [...]}. */
    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /** The stand-in's plugin.yml line: a command with its aliases. */
    public void command(String name, String... aliases) {
        Map<String, Object> c = new LinkedHashMap<String, Object>();
        List<String> a = new ArrayList<String>();
        for (String s : aliases) a.add(s);
        c.put("aliases", a);
        commands.put(name, c);
    }
}
