// The host's Bukkit Player: the server's own EntityPlayerMP seen through the Bukkit API. Chat goes to the same
// player, teleport moves him, ops are the server's ops. Permission checks go to `perm`, which a permissions
// plugin may replace with its own (as PermissionsEx does).
package standin.bukkit;

import io.netty.buffer.Unpooled;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.WorldServer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.conversations.Conversation;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.ChannelNotRegisteredException;
import standin.Net;

public class HostPlayer implements Player {
    public final EntityPlayerMP handle;
    public PermissibleBase perm = new PermissibleBase(this);
    private final long firstPlayed;
    private Conversation conversation;

    HostPlayer(EntityPlayerMP handle, long firstPlayed) {
        this.handle = handle;
        this.firstPlayed = firstPlayed;
    }

    public String getName() { return handle.func_70005_c_(); }

    public UUID getUniqueId() { return handle.func_110124_au(); }

    public long getFirstPlayed() { return firstPlayed; }

    public void sendMessage(String message) { handle.func_145747_a(new ChatComponentText(message)); }

    public World getWorld() { return BukkitHost.world((WorldServer) handle.field_70170_p); }

    public Location getLocation() {
        return new Location(getWorld(), handle.field_70165_t, handle.field_70163_u, handle.field_70161_v,
                handle.field_70177_z, handle.field_70125_A);
    }

    /** Moves the server's player (into the location's world if it is another), then his client, as the game's position packet does. */
    public boolean teleport(Location to) {
        // Unlike CraftBukkit, no PlayerTeleportEvent is fired, so no listener can cancel or change
        // the move.
        if (to == null || to.getWorld() == null) return false;
        WorldServer target = ((HostWorld) to.getWorld()).handle;
        if (handle.field_70170_p != target) {
            handle.field_70170_p.field_73010_i.remove(handle);
            handle.field_70170_p.field_72996_f.remove(handle);
            handle.field_70170_p = target;
            handle.field_71093_bK = target.field_73011_w.field_76574_g;
            target.func_72838_d(handle);
        }
        handle.field_70165_t = handle.field_70169_q = handle.field_70142_S = to.getX();
        handle.field_70163_u = handle.field_70167_r = handle.field_70137_T = to.getY();
        handle.field_70161_v = handle.field_70166_s = handle.field_70136_U = to.getZ();
        handle.field_70177_z = to.getYaw();
        handle.field_70125_A = to.getPitch();
        if (handle == Net.linked) {
            Minecraft mc = Minecraft.func_71410_x();
            mc.func_152344_a(() -> {
                if (mc.field_71439_g == null) return;
                mc.field_71439_g.field_70165_t = to.getX();
                mc.field_71439_g.field_70163_u = to.getY();
                mc.field_71439_g.field_70161_v = to.getZ();
                mc.field_71439_g.field_70177_z = to.getYaw();
                mc.field_71439_g.field_70125_A = to.getPitch();
                mc.field_71439_g.field_71093_bK = handle.field_71093_bK;
            });
        }
        return true;
    }

    /** His compass is drawn by his client, and nothing on this host draws it or asks where it points. */
    public void setCompassTarget(Location location) {
    }

    /** No one on this server can be hidden, so every player sees every other. */
    public boolean canSee(Player player) { return true; }

    /** The conversation a plugin began with him; his next typed line goes to it. */
    public boolean isConversing() { return conversation != null; }

    public void acceptConversationInput(String input) {
        if (conversation != null) conversation.acceptInput(input);
    }

    /**
     * While one conversation runs, a second is refused with false, unlike Bukkit, which queues it
     * and begins it when the first ends.
     */
    public boolean beginConversation(Conversation c) {
        if (conversation != null) return false;
        conversation = c;
        c.outputNextPrompt();
        return true;
    }

    public void abandonConversation(Conversation c) {
        if (conversation == c) conversation = null;
    }

    public void sendRawMessage(String message) { sendMessage(message); }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Unlike CraftBukkit, the message goes out whether or not the client registered the
        // channel, and its size is not checked.
        if (!Bukkit.getMessenger().isOutgoingChannelRegistered(source, channel)) throw new ChannelNotRegisteredException(channel);
        Net.toClient(handle, channel, Unpooled.wrappedBuffer(message));
    }

    public boolean isOp() { return handle.field_71133_b.func_71203_ab().func_152596_g(handle.func_146103_bH()); }

    public boolean hasPermission(String name) { return perm.hasPermission(name); }

    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) { return perm.addAttachment(plugin, name, value); }

    public void recalculatePermissions() { perm.recalculatePermissions(); }
}
