/*
 * Holds the server settings of the teleport window and fills them from a Forge Configuration file.
 * load starts from a fresh instance and reads each category in turn: general, warps, homes,
 * favorites, players, autoAccept, back, recent, extras. Each read overwrites a field with the
 * stored value, or with the given default when the key is absent. The extras step reads a list of
 * ids and then one subcategory per id, turning each into an Extra. The file is written back only
 * if reading changed it, and the filled instance is returned for callers to read its fields
 * directly.
 */
package su.fm.fineteleport.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraftforge.common.config.Configuration;

/** Серверный конфиг: warp* (MyWarp), home* (MyHome), настройки избранного и прочее. */
final class ServerConfig {

    /**
     * When loaded, false here tells the window that the server has no FineTeleport, whatever the
     * section switches below say.
     */
    boolean enabled = true;
    /**
     * Milliseconds. load clamps it to 0..10000, so 0 means no gap at all between two actions of
     * one player.
     */
    int actionGapMs = 300;
    /**
     * Milliseconds, clamped by load to 0..10000 like actionGapMs, but it spaces the lists sent
     * rather than the actions.
     */
    int stateGapMs = 400;
    boolean logActions = true;

    /**
     * Switches the warp section; the plugin and command names below say whose command each warp
     * action is run through.
     */
    boolean warps = true;
    String warpPlugin = "MyWarp";
    String warpCommand = "warp";
    /**
     * load keeps it in 1..64. The default of 32 matches MyWarp's varchar(32), which MyWarp does
     * not check itself.
     */
    int nameMax = 32;
    /**
     * Clamped to 1..255; the default of 100 matches the welcome column in MyWarp's table.
     */
    int welcomeMax = 100;
    /**
     * Clamped to 10..100000, so a stored 5 reads as 10.
     */
    int warpListLimit = 3000;
    /**
     * When true, the command line goes through PlayerCommandPreprocessEvent first, so a plugin
     * that cancels the event stops the window's action.
     */
    boolean warpEvent = true;
    boolean warpEcho = false;
    boolean warpEchoTeleport = true;
    boolean offers = true;
    /**
     * The set keeps the config order and drops duplicate names. The field starts empty, while
     * load's default lists three groups, so the groups are hidden only once load has run.
     */
    Set<String> groupsHidden = new LinkedHashSet<String>();
    /**
     * A list, so order and repeats stay as written. Empty places no limit on the groups offered.
     */
    List<String> groupsShown = new ArrayList<String>();

    /**
     * Homes follow the same pattern as warps, run as the player's own command of the home plugin.
     */
    boolean homes = true;
    String homePlugin = "MyHome";
    String homeCommand = "home";
    /**
     * Clamped to 10..100000; it limits only the homes of other players sent to one player.
     */
    int homeListLimit = 3000;
    boolean homeEvent = true;
    boolean homeEcho = false;
    boolean homeEchoTeleport = true;
    /**
     * Coordinates of other players' homes go only to holders of myhome.admin.home.any.
     */
    boolean homeCoordsToAdmins = true;

    // Избранное: файл-звёзды игрока
    int favoritesMax = 200;

    // Дополнительные кнопки внизу окна
    final List<Extra> extras = new ArrayList<Extra>();

    /**
     * Switches the players section with its teleport requests, run as commands of the plugin named
     * below.
     */
    boolean tpa = true;
    String tpaPlugin = "Essentials";
    boolean tpaEvent = true;
    boolean tpaEcho = false;
    boolean tpaAll = true;
    boolean tpaToggle = true;
    boolean cards = true;
    /**
     * Ticks between looks at pending requests, clamped to 1..100. At 20 ticks a second, 5 gives a
     * quarter of a second.
     */
    int cardPollTicks = 5;
    /**
     * Seconds, clamped to 10..600. Used only when Essentials sets no time limit on a request;
     * otherwise the card lasts as long as the request.
     */
    int cardSecondsNoLimit = 120;
    /**
     * Given as modid:name or modid:name:meta.
     */
    String cardIcon = "minecraft:ender_pearl";

    // Автопринятие (1.3)
    boolean auto = true;
    /**
     * Clamped to 1..200 nicks per player.
     */
    int autoMax = 20;
    boolean autoTeams = true;
    String autoTeamsPlugin = "FineClaims";
    /**
     * false turns off auto-accept for /tpahere for every player, whatever each has ticked.
     */
    boolean autoHere = true;
    boolean autoTell = true;

    // Кнопка «Назад» (1.2): /back Essentials
    boolean back = true;
    /**
     * Plugin whose /back is run as the player's own command.
     */
    String backPlugin = "Essentials";
    boolean backEvent = true;
    boolean backEcho = false;

    // Недавние варпы (1.2)
    boolean recent = true;
    /**
     * Clamped to 1..20 warps shown in the strip.
     */
    int recentMax = 6;
    /**
     * When true, a typed /warp or one of its aliases also counts, once the player arrives at the
     * warp.
     */
    boolean recentTyped = true;

    /**
     * Immutable description of one button at the bottom of the window. load builds one only when
     * the button is enabled and has a non-blank command, and stores command and permission
     * trimmed.
     */
    static final class Extra {
        final String id, title, tooltip, command, permission;
        final boolean close;

        Extra(String id, String title, String tooltip, String command,
              String permission, boolean close) {
            this.id = id;
            this.title = title;
            this.tooltip = tooltip;
            this.command = command;
            this.permission = permission;
            this.close = close;
        }
    }

    /**
     * Forge's getInt returns the stored value clamped to the given min and max. A missing key is
     * added with its default, which marks the configuration as changed, so the first run writes
     * out a full file.
     */
    static ServerConfig load(File file) {
        // A new object on every call, so a reload yields a separate instance instead of changing
        // one already handed out.
        ServerConfig config = new ServerConfig();
        Configuration cfg = new Configuration(file);
        cfg.load();

        // The same key names, such as enabled, plugin and max, recur in several categories; the
        // category string keeps them apart.
        String general = "general";
        cfg.setCategoryComment(general, "FineTeleport, server part: the window \"Телепорт\" "
                + "(warps of MyWarp, homes of MyHome). /fineteleport reload reads this file again.");
        config.enabled = cfg.getBoolean("enabled", general, true, "false: the server does not answer "
                + "the window (it says the server has no FineTeleport).");
        // Example: a stored 20000 reads as 10000 and a stored -5 reads as 0.
        config.actionGapMs = cfg.getInt("actionGapMs", general, 300, 0, 10000,
                "The least time between two actions of one player, ms.");
        config.stateGapMs = cfg.getInt("stateGapMs", general, 400, 0, 10000,
                "The least time between two lists sent to one player, ms.");
        config.logActions = cfg.getBoolean("logActions", general, true, "Every action of the window "
                + "goes to the server log: who, the command, the result.");

        String warps = "warps";
        cfg.setCategoryComment(warps, "Warps of MyWarp. Every action runs as the player's own /warp "
                + "command (through the PluginCommand of MyWarp), so MyWarp checks rights, limits, "
                + "timers and fees and saves to its database itself. FineTeleport never writes the database.");
        config.warps = cfg.getBoolean("enabled", warps, true, "Show the section of warps.");
        config.warpPlugin = cfg.getString("plugin", warps, "MyWarp", "Name of the plugin.");
        config.warpCommand = cfg.getString("command", warps, "warp", "Its command (plugin.yml name).");
        config.nameMax = cfg.getInt("nameMaxLength", warps, 32, 1, 64, "Longest warp name: "
                + "MyWarp keeps it in varchar(32) and does not check the length itself.");
        config.welcomeMax = cfg.getInt("welcomeMaxLength", warps, 100, 1, 255,
                "Longest welcome message: varchar(100) in MyWarp's table.");
        config.warpListLimit = cfg.getInt("listLimit", warps, 3000, 10, 100000, "Most warps sent to one player.");
        config.warpEvent = cfg.getBoolean("commandEvent", warps, true, "Fire PlayerCommandPreprocessEvent "
                + "with the command line first, as for a typed command: a plugin that cancels it (jail, "
                + "blocked commands) stops the action.");
        config.warpEcho = cfg.getBoolean("echoToChat", warps, false, "Also send MyWarp's answers to the chat "
                + "(the window shows them anyway).");
        config.warpEchoTeleport = cfg.getBoolean("echoTeleportToChat", warps, true, "MyWarp's lines of a "
                + "teleport (the welcome message of the warp) go to the chat too.");
        config.offers = cfg.getBoolean("showOffers", warps, true, "Show a warp somebody offered to the "
                + "player (/warp give) with a button to accept.");
        // Arrays.asList gives a fixed-size view of the array, so it is copied into real
        // collections. The set form drops repeats, so a list of Cat, Cat, Join keeps two names.
        config.groupsHidden = new LinkedHashSet<String>(Arrays.asList(
                cfg.getStringList("groupsHidden", warps,
                        new String[] {"Cat", "Join", "Users"},
                        "Groups of the permission plugin (through Vault) not offered for group invitations.")));
        // An empty default array means no group is listed, so group invitations are not limited to
        // a fixed set.
        config.groupsShown = new ArrayList<String>(Arrays.asList(
                cfg.getStringList("groupsShown", warps, new String[0],
                        "If not empty: only these groups are offered for group invitations, in this order.")));

        String homes = "homes";
        cfg.setCategoryComment(homes, "Homes of MyHome (one home a player). Actions run as the "
                + "player's own /home command of MyHome.");
        config.homes = cfg.getBoolean("enabled", homes, true, "Show the section of homes.");
        config.homePlugin = cfg.getString("plugin", homes, "MyHome", "Name of the plugin.");
        config.homeCommand = cfg.getString("command", homes, "home", "Its command (plugin.yml name).");
        config.homeListLimit = cfg.getInt("listLimit", homes, 3000, 10, 100000,
                "Most homes of other players sent to one player.");
        config.homeEvent = cfg.getBoolean("commandEvent", homes, true, "As warps.commandEvent, for /home.");
        config.homeEcho = cfg.getBoolean("echoToChat", homes, false, "Also send MyHome's answers to the chat.");
        config.homeEchoTeleport = cfg.getBoolean("echoTeleportToChat", homes, true, "MyHome's lines of "
                + "a teleport (the welcome of the home) go to the chat too.");
        config.homeCoordsToAdmins = cfg.getBoolean("coordsToAdmins", homes, true, "Coordinates of other "
                + "players' homes are sent only to those with myhome.admin.home.any (MyHome itself "
                + "never shows them).");

        String favorites = "favorites";
        cfg.setCategoryComment(favorites, "Stars of a player: config/finehub/fineteleport/favorites/"
                + "<uuid>.txt, one per player, never in the plugins' databases.");
        // Clamped to 0..5000, so 0 is a valid value.
        config.favoritesMax = cfg.getInt("max", favorites, 200, 0, 5000, "Most stars of one player.");

        String players = "players";
        cfg.setCategoryComment(players, "Section \"Игроки\" (1.1): teleport requests of Essentials - "
                + "/tpa, /tpahere, /tpaccept, /tpdeny (and /tptoggle,\n"
                + "/tpaall for those with the right). Each action is the player's own command of "
                + "Essentials (its PluginCommand), so Essentials\n"
                + "checks rights, ignores, worlds and the time of a request itself.\n"
                + "Cards: a request that comes to a player is shown to him as a card \"Запрос\" of "
                + "FineNotifications 1.2+ with the answers\n"
                + "\"Да (Y)\" (/tpaccept) and \"Нет (N)\" (/tpdeny), wherever the request came from "
                + "(chat, the window, FineChat buttons). Without\n"
                + "FineNotifications 1.2 on the server or on his client nothing changes: the chat of "
                + "Essentials as before. The texts of the card are\n"
                + "card.* in fineteleport/texts.properties.");
        config.tpa = cfg.getBoolean("enabled", players, true, "Show the section of players and teleport requests.");
        config.tpaPlugin = cfg.getString("plugin", players, "Essentials", "Name of the plugin (Essentials 2.13).");
        config.tpaEvent = cfg.getBoolean("commandEvent", players, true, "As warps.commandEvent, for /tpa and "
                + "the others (a cooldown plugin sees them).");
        config.tpaEcho = cfg.getBoolean("echoToChat", players, false, "Also send Essentials' answers to the "
                + "window's actions to the chat.");
        config.tpaAll = cfg.getBoolean("tpaAllButton", players, true, "\"Позвать всех\" (/tpaall) for those "
                + "with essentials.tpaall.");
        config.tpaToggle = cfg.getBoolean("toggleButton", players, true, "\"Принимать запросы\" (/tptoggle) "
                + "for those with essentials.tptoggle.");
        config.cards = cfg.getBoolean("cards", players, true, "Request cards through FineNotifications 1.2+ "
                + "(see above).");
        config.cardPollTicks = cfg.getInt("cardPollTicks", players, 5, 1, 100, "How often the requests of "
                + "Essentials are looked at, in ticks (5 = a quarter of a second).");
        // The range 10..600 applies only to the no-limit case that the comment describes.
        config.cardSecondsNoLimit = cfg.getInt("cardSecondsNoLimit", players, 120, 10, 600,
                "How long a card waits when Essentials' tpa-accept-cancellation is 0 (no limit). "
                        + "Otherwise the card lasts as the request does.");
        config.cardIcon = cfg.getString("cardIcon", players, "minecraft:ender_pearl", "Icon of the card: "
                + "modid:name[:meta]; empty - the one of FineNotifications.");

        String autoAccept = "autoAccept";
        cfg.setCategoryComment(autoAccept, "Auto-accept (1.3) in the section \"Игроки\": each player "
                + "lists nicks whose teleport requests are accepted for him at\n"
                + "once (/tpaccept as him, as a card answer does), and may tick \"от всех тимметов\" "
                + "(his party of FineClaims). By default\n"
                + "only /tpa (they come to him) is accepted; \"позвать к себе\" (/tpahere: he is taken "
                + "to them) only if he ticks it too.\n"
                + "Kept per player in config/finehub/fineteleport/autoaccept/<uuid>.txt. Texts auto.* "
                + "in fineteleport/texts.properties.");
        config.auto = cfg.getBoolean("enabled", autoAccept, true, "Offer auto-accept in the window and apply it.");
        config.autoMax = cfg.getInt("max", autoAccept, 20, 1, 200, "How many nicks a player may list.");
        config.autoTeams = cfg.getBoolean("teams", autoAccept, true, "Offer \"от всех тимметов\" (needs the "
                + "plugin below with su.fm.fineclaims.api.FineClaimsServer.party, 0.5+).");
        config.autoTeamsPlugin = cfg.getString("teamsPlugin", autoAccept, "FineClaims",
                "Name of the plugin of the teams.");
        config.autoHere = cfg.getBoolean("here", autoAccept, true, "Let players turn auto-accept on for "
                + "/tpahere too (off by default for each player). false: /tpahere is never auto-accepted.");
        config.autoTell = cfg.getBoolean("tell", autoAccept, true, "Tell both players in the chat that the "
                + "request was accepted automatically.");

        String back = "back";
        cfg.setCategoryComment(back, "The button \"Назад\" (1.2) at the top of the window: /back of "
                + "Essentials 2.13, run as the player's own command (rights, worlds, delay, cooldown "
                + "and cost stay Essentials').");
        config.back = cfg.getBoolean("enabled", back, true, "Show the button \"Назад\" (with the place "
                + "it leads to).");
        config.backPlugin = cfg.getString("plugin", back, "Essentials", "Name of the plugin (Essentials 2.13).");
        config.backEvent = cfg.getBoolean("commandEvent", back, true, "As warps.commandEvent, for /back "
                + "(a cooldown plugin sees it).");
        config.backEcho = cfg.getBoolean("echoToChat", back, false,
                "Also send Essentials' answers to /back to the chat.");

        String recent = "recent";
        cfg.setCategoryComment(recent, "Recent warps (1.2): the strip at the top of the warps, per player "
                + "in config/finehub/fineteleport/recent/<uuid>.txt.");
        config.recent = cfg.getBoolean("enabled", recent, true, "Remember and show the recent warps.");
        config.recentMax = cfg.getInt("max", recent, 6, 1, 20, "How many recent warps are shown.");
        config.recentTyped = cfg.getBoolean("typedCommands", recent, true, "Typed /warp <name> (and its "
                + "aliases) count too, once the player arrives at the warp.");

        String extras = "extras";
        cfg.setCategoryComment(extras, "Buttons at the bottom of the window that run a command of "
                + "the server as the player (spawn, random point).\n"
                + "Each id listed in 'buttons' has a category extras.<id>: title, tooltip, command "
                + "(as typed, with /), permission (Bukkit node; empty: everybody), closeWindow.");
        // The default lists two ids, and their order is the order in which the buttons are added
        // to extras.
        String[] ids = cfg.getStringList("buttons", extras, new String[] {"spawn", "random"},
                "Ids of the buttons, in order.");
        // Each id is handled on its own, so a bad or disabled entry does not stop the ones after
        // it.
        for (String rawId : ids) {
            // Blank or null entries are skipped without reading any subcategory, so an empty line
            // in the list adds nothing to the file.
            if (rawId == null || rawId.trim().isEmpty()) {
                continue;
            }
            String id = rawId.trim();
            // The dot makes a subcategory of extras in Forge's file, one per id, for example
            // extras.spawn.
            String category = extras + "." + id;
            // These two flags only choose defaults. Any other id gets its own name as title, an
            // empty tooltip, "/" plus the id as command and an empty permission. For example, id
            // shop gives title shop and command /shop.
            boolean spawn = id.equals("spawn");
            boolean random = id.equals("random");
            // Every key is read before the enabled check, so a disabled button still gets all its
            // keys written and can be switched back on by editing one value.
            boolean enabled = cfg.getBoolean("enabled", category, true, "");
            String title = cfg.getString("title", category, spawn ? "Спавн" : random ? "Случайно" : id,
                    "Text of the button (short).");
            String tooltip = cfg.getString("tooltip", category, spawn ? "На спавн сервера (/spawn)"
                            : random ? "В случайное место мира (/rtp, у рангов свой откат)" : "",
                    "Hint of the button.");
            String command = cfg.getString("command", category, spawn ? "/spawn" : random ? "/rtp" : "/" + id,
                    "The command, as the player types it.");
            // Only random has a default permission; every other id defaults to empty, which the
            // config text says shows the button to everybody.
            String permission = cfg.getString("permission", category, random ? "art.self" : "",
                    "Shown only with this Bukkit permission; empty: to everybody.");
            boolean closeWindow = cfg.getBoolean("closeWindow", category, true,
                    "Close the window after the button.");
            // A button with a blank command is dropped even when enabled. The trimmed command is
            // checked, so a command of only spaces counts as blank.
            if (enabled && !command.trim().isEmpty()) {
                // id is already trimmed, while title and tooltip are kept exactly as stored.
                config.extras.add(new Extra(id, title, tooltip, command.trim(), permission.trim(), closeWindow));
            }
        }

        // Writing only on change leaves an unchanged file untouched when the config is loaded
        // again.
        if (cfg.hasChanged()) {
            cfg.save();
        }
        // Every field has been set by now; the extras list holds only the buttons that passed the
        // check above.
        return config;
    }
}
