// Stand-in for Vault's chat service over PermissionsEx: the prefix is the user's (or his group's) option "prefix".
package net.milkbowl.vault.chat.plugins;

import net.milkbowl.vault.chat.Chat;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class Chat_PermissionsEx extends Chat {
    public String getPlayerPrefix(String world, String player) {
        return PermissionsEx.getUser(player).getOption("prefix", world, "");
    }
}
