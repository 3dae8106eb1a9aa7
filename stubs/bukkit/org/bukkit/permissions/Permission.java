// Stand-in for Bukkit's Permission: a registered node with its description and default.
package org.bukkit.permissions;

public class Permission {
    /** The default of a node that no plugin registered. */
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name;
    private String description;
    private PermissionDefault defaultValue;

    public Permission(String name) {
        this(name, null, null);
    }

    public Permission(String name, String description) {
        this(name, description, null);
    }

    public Permission(String name, PermissionDefault defaultValue) {
        this(name, null, defaultValue);
    }

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public PermissionDefault getDefault() { return defaultValue; }
}
