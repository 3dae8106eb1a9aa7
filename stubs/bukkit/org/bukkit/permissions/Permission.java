// Stand-in for Bukkit's Permission: a registered node with its default.
package org.bukkit.permissions;

public class Permission {
    /** The default of a node that no plugin registered. */
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name;
    private final PermissionDefault defaultValue;

    /**
     * The description is dropped; Bukkit's Permission keeps it.
     */
    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
    }

    public String getName() { return name; }

    public PermissionDefault getDefault() { return defaultValue; }
}
