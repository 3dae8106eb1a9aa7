// Stand-in for Bukkit's Permissible: an object whose permissions are checked (players, the console).
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);

    PermissionAttachment addAttachment(Plugin plugin, String name, boolean value);

    void recalculatePermissions();
}
