// Stand-in for PermissionsEx's PermissionGroup: a group of users with its nodes and options.
package ru.tehkode.permissions;

public class PermissionGroup extends PermissionEntity {
    /** Users without a group are in the default groups. */
    boolean isDefault;

    public PermissionGroup(String name, PermissionManager manager) {
        super(name, manager);
    }
}
