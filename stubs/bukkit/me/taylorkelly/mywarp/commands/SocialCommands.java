// Stand-in for MyWarp's social commands: give (offered until accepted, or at once with -d), accept, invite and
// uninvite players and groups (g:NAME), public and private.
package me.taylorkelly.mywarp.commands;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import me.taylorkelly.mywarp.MyWarp;
import me.taylorkelly.mywarp.data.Warp;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class SocialCommands {
    private final MyWarp plugin;
    private final BasicCommands basic;
    /** The warp offered to each player (by his name) until he accepts it. */
    private final Map<String, Warp> givenWarps = new HashMap<String, Warp>();

    SocialCommands(MyWarp plugin, BasicCommands basic) {
        this.plugin = plugin;
        this.basic = basic;
    }

    /** give [-d] [-f] PLAYER WARP: -d hands it over at once, -f even past the taker's limits. */
    void give(Player p, String[] args) {
        if (!basic.may(p, "mywarp.warp.soc.give")) return;
        boolean direct = false, force = false;
        int at = 0;
        for (; at < args.length && args[at].startsWith("-"); at++) {
            if (args[at].equals("-d")) direct = true;
            else if (args[at].equals("-f")) force = true;
            else {
                p.sendMessage(plugin.tr("commands.library.unknown-flag"));
                return;
            }
        }
        if ((direct && !basic.may(p, "mywarp.warp.soc.give.direct")) || (force && !basic.may(p, "mywarp.warp.soc.give.force"))) return;
        if (args.length - at < 2) {
            p.sendMessage(plugin.tr("commands.library.too-few-args"));
            return;
        }
        Warp w = basic.modifiable(p, args, at + 1);
        if (w == null) return;
        Player taker = Bukkit.getPlayerExact(args[at]);
        String name = taker != null ? taker.getName() : args[at];
        if (w.isCreator(name)) {
            p.sendMessage(plugin.tr("commands.give.is-owner", name));
            return;
        }
        if (!force && plugin.getWarpSettings().limitsEnabled && taker != null && !basic.underLimits(taker, name, w.isPublicAll())) {
            p.sendMessage(plugin.tr("commands.give.givee-limits", name));
            return;
        }
        if (direct) {
            w.setCreator(name);
            p.sendMessage(plugin.tr("commands.give.given-successful", w.getName(), name));
            return;
        }
        if (taker == null) {
            p.sendMessage(plugin.tr("commands.utils.player-offline", name));
            return;
        }
        givenWarps.put(name, w);
        p.sendMessage(plugin.tr("commands.give.asked-successful", name, w.getName()));
        taker.sendMessage(plugin.tr("commands.give.givee-message", p.getName(), w.getName()));
    }

    /** Takes the warp offered to him. */
    void accept(Player p, String[] args) {
        if (!basic.may(p, "mywarp.warp.soc.accept")) return;
        Warp w = givenWarps.remove(p.getName());
        if (w == null || plugin.getWarpManager().getWarp(w.getName()) != w) {
            p.sendMessage(plugin.tr("commands.accept.nothing-to-accept"));
            return;
        }
        w.setCreator(p.getName());
        p.sendMessage(plugin.tr("commands.accept.accepted-successful", w.getName()));
    }

    /** invite|uninvite PLAYER WARP, or g:GROUP for a group. */
    void invite(Player p, String[] args, boolean invite) {
        boolean group = args.length > 0 && args[0].startsWith("g:");
        String node = "mywarp.warp.soc." + (invite ? "invite" : "uninvite") + (group ? ".group" : "");
        if (!basic.may(p, node)) return;
        Warp w = basic.modifiable(p, args, 1);
        if (w == null) return;
        String verb = invite ? "commands.invite." : "commands.uninvite.";
        String scope = w.isPublicAll() ? ".public" : ".private";
        if (group) {
            String g = args[0].substring(2);
            List<String> groups = w.getAllInvitedGroups();
            if (invite == groups.contains(g)) {
                p.sendMessage(plugin.tr(verb + (invite ? "group.already-invited" : "group.not-invited"), g));
                return;
            }
            if (invite) groups.add(g); else groups.remove(g);
            p.sendMessage(plugin.tr(verb + "group" + scope, g, w.getName()));
            return;
        }
        Player other = Bukkit.getPlayerExact(args[0]);
        String name = other != null ? other.getName() : args[0];
        if (w.isCreator(name)) {
            p.sendMessage(plugin.tr(verb + "player.is-creator", name));
            return;
        }
        if (invite == w.isInvited(name)) {
            p.sendMessage(plugin.tr(verb + (invite ? "player.already-invited" : "player.not-invited"), name));
            return;
        }
        if (invite) w.getAllInvitedPlayers().add(name);
        else w.getAllInvitedPlayers().removeIf(n -> n.equalsIgnoreCase(name));
        p.sendMessage(plugin.tr(verb + "player" + scope, name, w.getName()));
        if (other != null)
            other.sendMessage(invite ? plugin.tr("commands.invite.player.player-invited", p.getName(), w.getName())
                    : plugin.tr("commands.uninvite.player.player-uninvited", w.getName()));
    }

    /** public|private WARP. */
    void publicity(Player p, String[] args, boolean pub) {
        if (!basic.may(p, pub ? "mywarp.warp.soc.public" : "mywarp.warp.soc.private")) return;
        Warp w = basic.modifiable(p, args, 0);
        if (w == null) return;
        if (w.isPublicAll() == pub) {
            p.sendMessage(plugin.tr(pub ? "commands.public.already-public" : "commands.private.already-private", w.getName()));
            return;
        }
        w.setPublicAll(pub);
        p.sendMessage(plugin.tr(pub ? "commands.public.publicized" : "commands.private.privatized", w.getName()));
    }
}
