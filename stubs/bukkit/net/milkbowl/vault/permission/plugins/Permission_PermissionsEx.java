// Stand-in for Vault's permissions service over PermissionsEx: nodes and groups are PermissionsEx's.
package net.milkbowl.vault.permission.plugins;

import net.milkbowl.vault.permission.Permission;
import ru.tehkode.permissions.PermissionGroup;
import ru.tehkode.permissions.PermissionUser;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class Permission_PermissionsEx extends Permission {
    private static PermissionUser user(String player) { return PermissionsEx.getUser(player); }

    public boolean playerHas(String world, String player, String permission) { return user(player).has(permission, world); }

    public boolean playerAdd(String world, String player, String permission) {
        user(player).addPermission(permission, world);
        return true;
    }

    public boolean playerInGroup(String world, String player, String group) { return user(player).inGroup(group, world); }

    public boolean playerAddGroup(String world, String player, String group) {
        user(player).addGroup(group, world);
        return true;
    }

    public String getPrimaryGroup(String world, String player) {
        String[] g = user(player).getGroupsNames(world);
        return g.length == 0 ? null : g[0];
    }

    public String[] getGroups() {
        PermissionGroup[] all = PermissionsEx.getPermissionManager().getGroups();
        String[] names = new String[all.length];
        for (int i = 0; i < all.length; i++) names[i] = all[i].getName();
        return names;
    }
}
