// Stand-in for Bukkit's PermissibleBase: the permission check of a player or the console. A node set by an
// attachment answers as set; any other node answers by its registered default (OP for unregistered nodes),
// with ops asked of the ServerOperator (the server's ops list).
package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class PermissibleBase implements Permissible {
    private final ServerOperator opable;
    private final Permissible parent;
    private final List<PermissionAttachment> attachments = new ArrayList<PermissionAttachment>();
    private final Map<String, Boolean> permissions = new HashMap<String, Boolean>();

    public PermissibleBase(ServerOperator opable) {
        this.opable = opable;
        this.parent = opable instanceof Permissible ? (Permissible) opable : this;
    }

    public boolean isOp() { return opable != null && opable.isOp(); }

    public boolean isPermissionSet(String name) {
        return permissions.containsKey(name.toLowerCase());
    }

    public boolean hasPermission(String name) {
        String n = name.toLowerCase();
        Boolean set = permissions.get(n);
        if (set != null) return set;
        Permission p = Bukkit.getPluginManager() == null ? null : Bukkit.getPluginManager().getPermission(n);
        return (p != null ? p.getDefault() : Permission.DEFAULT_PERMISSION).getValue(isOp());
    }

    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment a = new PermissionAttachment(plugin, parent);
        attachments.add(a);
        recalculatePermissions();
        return a;
    }

    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        PermissionAttachment a = addAttachment(plugin);
        a.setPermission(name, value);
        return a;
    }

    public synchronized void recalculatePermissions() {
        permissions.clear();
        // Only the set nodes are copied; Bukkit also adds each node's children and the registered
        // defaults.
        for (PermissionAttachment a : attachments) permissions.putAll(a.getPermissions());
    }
}
