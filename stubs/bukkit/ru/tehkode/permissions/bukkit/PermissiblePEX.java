// Stand-in for PermissionsEx's PermissiblePEX: put in place of a player's PermissibleBase, so Bukkit's
// hasPermission answers with the user's PermissionsEx nodes (his own, then his groups') before the defaults.
package ru.tehkode.permissions.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;

public class PermissiblePEX extends PermissibleBase {
    private final Player player;

    public PermissiblePEX(Player player) {
        super(player);
        this.player = player;
    }

    @Override
    public boolean hasPermission(String name) {
        if (isPermissionSet(name) || !PermissionsEx.isAvailable()) return super.hasPermission(name);
        Boolean b = PermissionsEx.getUser(player).explicit(name, player.getWorld().getName());
        return b != null ? b : super.hasPermission(name);
    }
}
