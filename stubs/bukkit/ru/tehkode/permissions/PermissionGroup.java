// Stand-in for PermissionsEx's PermissionGroup: a group of users with its nodes and options.
package ru.tehkode.permissions;

public class PermissionGroup extends PermissionEntity {
    boolean isDefault;

    public PermissionGroup(String name, PermissionManager manager) {
        super(name, manager);
    }

    /** Users without a group are in the default groups. */
    public boolean isDefault() { return isDefault; }
}
