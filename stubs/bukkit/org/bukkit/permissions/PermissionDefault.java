// Stand-in for Bukkit's PermissionDefault: who has a registered permission when nothing sets it.
package org.bukkit.permissions;

public enum PermissionDefault {
    /**
     * Lacks TRUE and NOT_OP, unlike Bukkit.
     */
    FALSE, OP;

    public boolean getValue(boolean op) {
        return this == OP && op;
    }
}
