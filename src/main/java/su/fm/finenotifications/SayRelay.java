package su.fm.finenotifications;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.lang.reflect.Method;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.CommandEvent;

/**
 * Relays {@code /say} and Essentials' {@code /broadcast} ({@code /bc}) to everyone as notifications.
 */
public final class SayRelay {

    /**
     * The reflective lookups are done once and cached for all later commands.
     */
    private static Method getPlayerExact;
    private static Method hasPermission;
    private static boolean bukkitLooked;

    /**
     * The lowest priority lets other handlers cancel the command first; a cancelled command is not
     * relayed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onCommand(CommandEvent event) {
        if (event.isCanceled() || !FineNotifications.config.relaySay) {
            return;
        }
        String command = event.command.func_71517_b();
        String permission;
        if (command.equals("say")) {
            permission = "minecraft.command.say";
        } else if (command.equals("broadcast") || command.equals("bc")) {
            // Essentials' broadcast and its alias
            permission = "essentials.broadcast";
        } else {
            return;
        }
        if (event.parameters.length == 0) {
            return; // nothing to relay
        }
        // Console and other non-player senders are always relayed.
        if ((!(event.sender instanceof EntityPlayerMP) || allowed((EntityPlayerMP) event.sender, event, permission))) {
            // players need the command's permission; other senders are always relayed
            String text = String.join(" ", event.parameters).trim();
            if (!text.isEmpty()) {
                FineNotifications.sendToAll(new Notice(Notice.Kind.of(FineNotifications.config.relayKind),
                        FineNotifications.config.relaySeconds, text));
            }
        }
    }

    /**
     * May the player use the command? Asks Bukkit's permissions when Bukkit is present,
     * otherwise the command's own check.
     */
    private static boolean allowed(EntityPlayerMP player, CommandEvent event, String permission) {
        Boolean bukkit = bukkitPermission(player.func_70005_c_(), permission);
        // Bukkit's answer wins whenever Bukkit is present. The command's own check is used only
        // without it.
        return bukkit != null ? bukkit : event.command.func_71519_b(player);
    }

    /**
     * Bukkit's {@code hasPermission} for the named player, looked up by reflection; {@code false} if Bukkit
     * does not know the player, {@code null} if Bukkit is not available.
     */
    private static Boolean bukkitPermission(String player, String permission) {
        try {
            // The flag is set before the lookups, so a failed lookup is never retried.
            if (!bukkitLooked) {
                bukkitLooked = true;
                Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
                getPlayerExact = bukkit.getMethod("getPlayerExact", String.class);
                hasPermission = Class.forName("org.bukkit.permissions.Permissible")
                        .getMethod("hasPermission", String.class);
            }
            // A null here means an earlier lookup or call failed.
            if (getPlayerExact == null) {
                return null;
            }
            Object bukkitPlayer = getPlayerExact.invoke(null, player);
            // getPlayerExact matches the exact name. A player Bukkit does not know by that name is
            // refused rather than falling back.
            return bukkitPlayer != null && (Boolean) hasPermission.invoke(bukkitPlayer, permission);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Any failure, including one during a later call, switches to the command's own check
            // for the rest of the run.
            getPlayerExact = null; // no usable Bukkit: fall back to the command's own check from now on
            return null;
        }
    }
}
