// Stand-in for the MyHome plugin (2.3.1): one home per player in memory and its /home command (go, set,
// delete, public, private, invite, uninvite, point, clear); going home waits the warmUp seconds of its settings.
package me.taylorkelly.myhome;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import java.util.Collections;
import me.taylorkelly.myhome.data.Home;
import me.taylorkelly.myhome.data.HomeList;
import me.taylorkelly.myhome.locale.LocaleManager;
import me.taylorkelly.myhome.permissions.HomePermissions;
import me.taylorkelly.myhome.timers.WarmUp;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class MyHome extends JavaPlugin {
    /**
     * Homes are held in memory only and lost on restart; MyHome keeps them in a database.
     */
    private final HomeList homeList = new HomeList();

    public MyHome() {
        super("MyHome", "2.3.1");
        command("home", "homes");
    }

    @Override
    public void onEnable() {
        HomeSettings.load(getDataFolder());
        FMLCommonHandler.instance().bus().register(this);
    }

    @Override
    public void onDisable() {
        FMLCommonHandler.instance().bus().unregister(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) WarmUp.tick();
    }

    /** Moves him there (and greets him, when welcome is given), at once or after the warm-up. */
    private static void go(Player p, Location to, String welcome) {
        Runnable teleport = () -> {
            p.teleport(to);
            if (welcome != null) p.sendMessage(welcome);
        };
        if (HomeSettings.warmUp <= 0) {
            teleport.run();
            return;
        }
        WarmUp.addPlayer(p, HomeSettings.warmUp, teleport);
        p.sendMessage(LocaleManager.getString("home.warmup",
                Collections.singletonMap("Seconds", String.valueOf(HomeSettings.warmUp))));
    }

    private static String text(String key, String player) {
        return LocaleManager.getString(key, Collections.singletonMap("Player", player));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) return false;
        Player p = (Player) sender;
        String me = p.getName();
        Home mine = homeList.homeList.get(me);
        String sub = args.length == 0 ? "" : args[0].toLowerCase();
        switch (sub) {
            case "":
                if (!HomePermissions.home(p)) return denied(p);
                if (mine == null) p.sendMessage(LocaleManager.getString("home.nohome"));
                else go(p, mine.getLocation(), null);
                return true;
            case "set":
                if (!HomePermissions.set(p)) return denied(p);
                if (HomeSettings.bedsCanSethome == 2 && !HomePermissions.bedBypass(p)) {
                    p.sendMessage(LocaleManager.getString("error.bedonly"));
                } else if (mine == null) {
                    homeList.homeList.put(me, new Home(me, p.getLocation()));
                    p.sendMessage(LocaleManager.getString("home.create"));
                } else {
                    mine.setLocation(p.getLocation());
                    p.sendMessage(LocaleManager.getString("home.move"));
                }
                return true;
            case "delete":
                if (!HomePermissions.delete(p)) return denied(p);
                if (mine == null) p.sendMessage(LocaleManager.getString("home.nohome"));
                else {
                    homeList.homeList.remove(me);
                    p.sendMessage(LocaleManager.getString("home.delete"));
                }
                return true;
            case "public":
            case "private":
                boolean pub = sub.equals("public");
                if (!(pub ? HomePermissions.canPublic(p) : HomePermissions.canPrivate(p))) return denied(p);
                if (mine == null) p.sendMessage(LocaleManager.getString("home.nohome"));
                else {
                    mine.publicAll = pub ? 1 : 0;
                    p.sendMessage(LocaleManager.getString(pub ? "home.public" : "home.private"));
                }
                return true;
            case "invite":
            case "uninvite":
                boolean invite = sub.equals("invite");
                if (!(invite ? HomePermissions.invite(p) : HomePermissions.uninvite(p))) return denied(p);
                if (args.length < 2) p.sendMessage(LocaleManager.getString("usage.invite"));
                else if (mine == null) p.sendMessage(LocaleManager.getString("home.nohome"));
                else if (invite) invite(p, mine, args[1]);
                else uninvite(p, mine, args[1]);
                return true;
            case "point":
                if (!HomePermissions.home(p)) return denied(p);
                if (mine == null) p.sendMessage(LocaleManager.getString("home.nohome"));
                else if (HomeSettings.compassPointer) p.setCompassTarget(mine.getLocation());
                return true;
            case "clear":
                if (!HomePermissions.adminDeleteHome(p)) return denied(p);
                if (args.length < 2 || homeList.homeList.remove(args[1]) == null)
                    p.sendMessage(text("home.othernohome", args.length < 2 ? "" : args[1]));
                else p.sendMessage(text("home.cleared", args[1]));
                return true;
            default:
                goTo(p, args[0]);
                return true;
        }
    }

    private static boolean denied(Player p) {
        p.sendMessage(LocaleManager.getString("error.noright"));
        return true;
    }

    private void invite(Player p, Home mine, String name) {
        Player other = Bukkit.getPlayerExact(name);
        String who = other != null ? other.getName() : name;
        if (!mine.permissions.contains(who)) mine.permissions.add(who);
        p.sendMessage(text("home.invite.others", who));
        if (other != null) other.sendMessage(text("home.invite.you", p.getName()));
        if (mine.publicAll == 1) p.sendMessage(LocaleManager.getString("home.stillpublic"));
    }

    private void uninvite(Player p, Home mine, String name) {
        if (name.equalsIgnoreCase(p.getName())) {
            p.sendMessage(LocaleManager.getString("home.uninvite.yours"));
            return;
        }
        if (!mine.permissions.removeIf(n -> n.equalsIgnoreCase(name))) {
            p.sendMessage(text("home.uninvite.notinvited", name));
            return;
        }
        p.sendMessage(text("home.uninvite.others", name));
        if (mine.publicAll == 1) p.sendMessage(LocaleManager.getString("home.stillpublic"));
    }

    /** Another player's home: he may come if it is public, he is invited, or he may go anywhere. */
    private void goTo(Player p, String owner) {
        if (!HomePermissions.homeOthers(p)) {
            denied(p);
            return;
        }
        Home h = homeList.homeList.get(owner);
        if (h == null) {
            p.sendMessage(text("home.othernohome", owner));
            return;
        }
        if (!h.playerCanWarp(p.getName()) && !HomePermissions.adminAnyHome(p)) {
            p.sendMessage(text("error.nopermission", h.name));
            return;
        }
        go(p, h.getLocation(), h.welcomeMessage.isEmpty() ? text("home.welcome", h.name) : h.welcomeMessage);
    }
}
