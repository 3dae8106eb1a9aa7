// Stand-in for Bukkit's PermissionAttachment: the nodes one plugin sets on one Permissible.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Permissible permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<String, Boolean>();

    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        // A disabled plugin gets IllegalArgumentException here, where Bukkit throws
        // IllegalPluginAccessException.
        if (plugin == null || !plugin.isEnabled()) throw new IllegalArgumentException("Plugin " + plugin + " is disabled");
        this.permissible = permissible;
    }

    public Map<String, Boolean> getPermissions() { return new LinkedHashMap<String, Boolean>(permissions); }

    public void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(), value);
        permissible.recalculatePermissions();
    }
}
