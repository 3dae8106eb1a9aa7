// The host's Bukkit console sender: the server's own command sender (MinecraftServer), an op.
package standin.bukkit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public final class HostConsole implements ConsoleCommandSender {
    public final MinecraftServer handle;
    private final PermissibleBase perm = new PermissibleBase(this);

    HostConsole(MinecraftServer handle) {
        this.handle = handle;
    }

    public void sendMessage(String message) { handle.func_145747_a(new ChatComponentText(message)); }

    public String getName() { return "CONSOLE"; }

    public boolean isOp() { return true; }

    public boolean hasPermission(String name) { return perm.hasPermission(name); }

    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) { return perm.addAttachment(plugin, name, value); }

    public void recalculatePermissions() { perm.recalculatePermissions(); }
}
