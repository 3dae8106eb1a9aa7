// Stand-in for MyWarp's CommandsManager: the /warp subcommands by name, on the objects that hold them; a first
// word that names none is a warp to go to.
package me.taylorkelly.mywarp.commands;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import me.taylorkelly.mywarp.MyWarp;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandsManager {
    /** The objects holding the commands, by their class. */
    private final Map<Class<?>, Object> instances = new LinkedHashMap<Class<?>, Object>();
    private final Map<String, BiConsumer<Player, String[]>> subCommands = new HashMap<String, BiConsumer<Player, String[]>>();
    private final MyWarp plugin;
    private final BasicCommands basic;

    public CommandsManager(MyWarp plugin) {
        this.plugin = plugin;
        basic = new BasicCommands(plugin, this);
        SocialCommands social = new SocialCommands(plugin, basic);
        instances.put(BasicCommands.class, basic);
        instances.put(SocialCommands.class, social);
        subCommands.put("create", (p, a) -> basic.create(p, a, true));
        subCommands.put("pcreate", (p, a) -> basic.create(p, a, false));
        subCommands.put("delete", basic::delete);
        subCommands.put("update", basic::update);
        subCommands.put("welcome", basic::welcome);
        subCommands.put("point", basic::point);
        subCommands.put("player", basic::player);
        subCommands.put("give", social::give);
        subCommands.put("accept", social::accept);
        subCommands.put("invite", (p, a) -> social.invite(p, a, true));
        subCommands.put("uninvite", (p, a) -> social.invite(p, a, false));
        subCommands.put("public", (p, a) -> social.publicity(p, a, true));
        subCommands.put("private", (p, a) -> social.publicity(p, a, false));
    }

    /** Whether the command (warp) has a subcommand of this name, in any case. */
    public boolean hasSubCommand(String command, String sub) {
        return "warp".equalsIgnoreCase(command) && subCommands.containsKey(sub.toLowerCase());
    }

    /** Runs /warp with these arguments for the sender. */
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.tr("commands.library.invalid-sender"));
            return;
        }
        Player player = (Player) sender;
        if (args.length == 0) {
            player.sendMessage(plugin.tr("commands.library.too-few-args"));
            return;
        }
        BiConsumer<Player, String[]> sub = subCommands.get(args[0].toLowerCase());
        if (sub != null) sub.accept(player, Arrays.copyOfRange(args, 1, args.length));
        else basic.warpTo(player, String.join(" ", args));
    }
}
