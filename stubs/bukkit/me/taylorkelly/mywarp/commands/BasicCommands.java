// Stand-in for MyWarp's basic commands: go to a warp, create, delete, move, welcome message, compass, send a
// player.
package me.taylorkelly.mywarp.commands;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import me.taylorkelly.mywarp.MyWarp;
import me.taylorkelly.mywarp.WarpSettings;
import me.taylorkelly.mywarp.data.Warp;
import me.taylorkelly.mywarp.data.WarpManager;
import me.taylorkelly.mywarp.utils.PopularityWarpComparator;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.conversations.Conversation;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.StringPrompt;
import org.bukkit.entity.Player;

public class BasicCommands {
    private final MyWarp plugin;
    private final CommandsManager commands;
    /** When each player may warp again (epoch ms), while the cooldown of timers runs. */
    private final Map<String, Long> cooldowns = new HashMap<String, Long>();

    BasicCommands(MyWarp plugin, CommandsManager commands) {
        this.plugin = plugin;
        this.commands = commands;
    }

    private WarpManager warps() { return plugin.getWarpManager(); }

    /** He holds the node; otherwise he is told so. */
    boolean may(Player p, String node) {
        if (p.hasPermission(node)) return true;
        p.sendMessage(plugin.tr("commands.use-permission"));
        return false;
    }

    /** The warp named by the words, or null after telling him there is none or there are too few words. */
    Warp named(Player p, String[] words, int from) {
        if (words.length <= from) {
            p.sendMessage(plugin.tr("commands.library.too-few-args"));
            return null;
        }
        String name = String.join(" ", Arrays.copyOfRange(words, from, words.length));
        Warp w = warps().getWarp(name);
        if (w == null) p.sendMessage(plugin.tr("commands.utils.warp-non-existent", name));
        return w;
    }

    /** The warp he may change, or null after telling him why not. */
    Warp modifiable(Player p, String[] words, int from) {
        Warp w = named(p, words, from);
        if (w != null && !w.isModifiable(p)) {
            p.sendMessage(plugin.tr("commands.modify-permission", w.getName()));
            return null;
        }
        return w;
    }

    void warpTo(Player p, String name) {
        if (!may(p, "mywarp.warp.basic.warp")) return;
        Warp w = warps().getMatches(name, p, new PopularityWarpComparator()).getMatch();
        if (w == null) {
            p.sendMessage(plugin.tr("commands.utils.warp-non-existent", name));
            return;
        }
        WarpSettings s = plugin.getWarpSettings();
        if (s.timersEnabled && !p.hasPermission("mywarp.cooldown.disobey")) {
            long now = System.currentTimeMillis();
            Long until = cooldowns.get(p.getName());
            if (until != null && until > now) {
                p.sendMessage(plugin.tr("commands.warp-to.cooldown.active", (until - now + 999) / 1000));
                return;
            }
            cooldowns.put(p.getName(), now + (long) (plugin.getPermissionsManager().getCooldown(p).getSeconds() * 1000));
        }
        // The teleport happens at once here: this stub waits no warmup even when timers are
        // enabled, unlike MyWarp, which holds the player for the warmup first.
        p.teleport(w.getLocation());
        w.addVisit();
        Location at = w.getLocation();
        if (!w.getRawWelcomeMessage().isEmpty())
            p.sendMessage(w.getRawWelcomeMessage().replace("%player%", p.getName()).replace("%creator%", w.getCreator())
                    .replace("%warp%", w.getName()).replace("%visits%", String.valueOf(w.getVisits()))
                    .replace("%world%", w.getWorld())
                    .replace("%loc%", at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ()));
    }

    void create(Player p, String[] args, boolean pub) {
        if (!may(p, pub ? "mywarp.warp.basic.createpublic" : "mywarp.warp.basic.createprivate")) return;
        if (args.length == 0) {
            p.sendMessage(plugin.tr("commands.library.too-few-args"));
            return;
        }
        String name = String.join(" ", args);
        if (warps().getWarp(name) != null) {
            p.sendMessage(plugin.tr("commands.utils.warp-exists", name));
            return;
        }
        if (commands.hasSubCommand("warp", args[0])) {
            p.sendMessage(plugin.tr("commands.utils.name-is-cmd", args[0]));
            return;
        }
        if (plugin.getWarpSettings().limitsEnabled && !underLimits(p, p.getName(), pub)) return;
        warps().addWarp(new Warp(name, p.getName(), pub, p.getLocation()));
        p.sendMessage(plugin.tr(pub ? "commands.create.created-successful"
                : "commands.create-private.created-successful", name));
    }

    /** The owner may have one more warp (public or private) in his world; otherwise p is told which limit is reached. */
    boolean underLimits(Player p, String owner, boolean pub) {
        String world = p.getWorld().getName();
        me.taylorkelly.mywarp.permissions.PermissionsManager.WarpLimit limit = plugin.getPermissionsManager().getWarpLimit(p);
        int total = 0, same = 0;
        for (Warp w : warps().getWarps(null, owner)) {
            if (!limit.getAffectedWorlds().contains(w.getWorld())) continue;
            total++;
            if (w.isPublicAll() == pub) same++;
        }
        String kind = pub ? "public" : "private";
        int max = pub ? limit.getPublicLimit() : limit.getPrivateLimit();
        if (total >= limit.getTotalLimit() && !p.hasPermission("mywarp.limit.disobey." + world + ".total")) {
            p.sendMessage(plugin.tr("commands.utils.limit-reached.total", limit.getTotalLimit()));
            return false;
        }
        if (same >= max && !p.hasPermission("mywarp.limit.disobey." + world + "." + kind)) {
            p.sendMessage(plugin.tr("commands.utils.limit-reached." + kind, max));
            return false;
        }
        return true;
    }

    void delete(Player p, String[] args) {
        if (!may(p, "mywarp.warp.basic.delete")) return;
        Warp w = modifiable(p, args, 0);
        if (w == null) return;
        warps().deleteWarp(w);
        p.sendMessage(plugin.tr("commands.delete.deleted-successful", w.getName()));
    }

    void update(Player p, String[] args) {
        if (!may(p, "mywarp.warp.basic.update")) return;
        Warp w = modifiable(p, args, 0);
        if (w == null) return;
        w.setLocation(p.getLocation());
        p.sendMessage(plugin.tr("commands.update.update-successful", w.getName()));
    }

    /** Asks for the text in a conversation: the next line he types is the message, #none removes it, #cancel stops. */
    void welcome(Player p, String[] args) {
        if (!may(p, "mywarp.warp.basic.welcome")) return;
        final Warp w = modifiable(p, args, 0);
        if (w == null) return;
        new Conversation(plugin, p, new StringPrompt() {
            public String getPromptText(ConversationContext context) {
                return plugin.tr("commands.welcome.enter", w.getName());
            }

            public Prompt acceptInput(ConversationContext context, String input) {
                if (input.equalsIgnoreCase("#cancel")) return END_OF_CONVERSATION;
                boolean none = input.equalsIgnoreCase("#none");
                w.setWelcomeMessage(none ? "" : input);
                context.getForWhom().sendRawMessage(plugin.tr(none ? "commands.welcome.removed-successful"
                        : "commands.welcome.changed-successful", w.getName()));
                return END_OF_CONVERSATION;
            }
        }).begin();
    }

    /** Points his compass at a warp he may use, or back at the spawn without a name. */
    void point(Player p, String[] args) {
        if (!may(p, "mywarp.warp.basic.compass")) return;
        if (args.length == 0) {
            p.setCompassTarget(p.getWorld().getSpawnLocation());
            p.sendMessage(plugin.tr("commands.point.reset"));
            return;
        }
        Warp w = named(p, args, 0);
        if (w == null) return;
        if (!w.isUsable(p)) {
            p.sendMessage(plugin.tr("commands.use-permission"));
            return;
        }
        p.setCompassTarget(w.getLocation());
        p.sendMessage(plugin.tr("commands.point.set", w.getName()));
    }

    /** Sends another player to a warp. */
    void player(Player p, String[] args) {
        if (!may(p, "mywarp.admin.warpto")) return;
        if (args.length < 2) {
            p.sendMessage(plugin.tr("commands.library.too-few-args"));
            return;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            p.sendMessage(plugin.tr("commands.utils.player-offline", args[0]));
            return;
        }
        Warp w = named(p, args, 1);
        if (w == null) return;
        target.teleport(w.getLocation());
        w.addVisit();
        p.sendMessage(plugin.tr("commands.warp-player.teleport-successful", target.getName(), w.getName()));
    }
}
