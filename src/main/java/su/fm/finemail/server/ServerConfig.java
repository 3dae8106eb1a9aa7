package su.fm.finemail.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.common.config.Configuration;

/** The server section of the FineMail config: the window behaviour, message limits, rights, the notices. */
final class ServerConfig {

    /**
     * The field defaults match the defaults given to the Configuration below, so a fresh object
     * behaves like a new file.
     */
    boolean enabled = true;
    /** {@code auto}, {@code essentials} or {@code own}. */
    String source = "auto";
    String essentialsPlugin = "Essentials";
    boolean logSends = true;
    int actionGapMs = 250;              // the least time between two actions of one player

    String permRead = "essentials.mail";        // to have a mailbox: see letters / delete / cards
    String permSend = "essentials.mail.send";

    int subjectMax = 60;
    int textMax = 1000;
    int linesMax = 30;
    int inboxMax = 100;
    int sentMax = 100;
    int sendGapSeconds = 15;
    int sendsPerHour = 30;              // 0 - no limit
    boolean selfSend = false;
    boolean respectMute = true;         // the mute of Essentials cuts the letter writing off
    boolean respectIgnore = true;       // an ignored player gets no letter from the one he ignores (as /mail send)
    /** Players with the mod do not see the mail lines of Essentials: the cards and the tab do the job instead. */
    boolean hideEssentialsLines = true;
    final List<String> extraHidden = new ArrayList<String>();   // regexps of extra lines to hide (empty by default)
    boolean cards = true;
    int cardSeconds = 20;
    String cardIcon = "minecraft:writable_book";
    int joinDelaySeconds = 3;
    boolean chatLines = true;           // a chat line with a link for players with the mod but without the cards
    int pollTicks = 20;                 // how often the lists of Essentials are looked at for letters that came another way
    int knownMax = 5000;                // the most offline nicks sent to the window for the hints

    static ServerConfig load(File file) {
        ServerConfig c = new ServerConfig();
        Configuration cfg = new Configuration(file);
        // Missing keys are created with their defaults and comments during the get calls.
        cfg.load();

        String g = "general";
        cfg.setCategoryComment(g, "FineMail, server part: the window \"Почта\". /finemail reload reads this file and texts.properties again.");
        c.enabled = cfg.getBoolean("enabled", g, true, "false: the server does not answer the window (it says the mail is off).");
        c.source = cfg.getString("source", g, "auto",
                "Where the letters live. essentials - in the mail of Essentials 2.13 (userdata/<nick>.yml, key mail): /mail send, /mail read,\n"
                        + "/mail clear and the console keep working and see the same letters; dates, read marks, subjects and the sent box are in\n"
                        + "config/finehub/finemail/boxes. own - only in config/finehub/finemail/boxes (/mail of Essentials is then a separate mail the window does not show).\n"
                        + "auto - essentials when Essentials 2.13 is on the server, else own.",
                new String[]{"auto", "essentials", "own"}).toLowerCase(Locale.ROOT);
        c.essentialsPlugin = cfg.getString("essentialsPlugin", g, "Essentials", "Name of the Essentials plugin.");
        c.logSends = cfg.getBoolean("logSends", g, true, "Each letter sent from the window goes to the server log: who, to whom, how long (not the text).");
        c.actionGapMs = cfg.getInt("actionGapMs", g, 250, 0, 10_000, "The least time between two actions of one player, ms.");

        String p = "permissions";
        cfg.setCategoryComment(p, "Rights (Bukkit nodes, checked through the permission plugin; empty - everybody). By default the nodes of Essentials\n"
                + "itself, so the window allows what /mail allows.");
        c.permRead = cfg.getString("read", p, "essentials.mail", "To have a mailbox: see letters, delete them, get the cards.");
        c.permSend = cfg.getString("send", p, "essentials.mail.send", "To write letters.");

        String l = "limits";
        cfg.setCategoryComment(l, "Limits of letters written in the window (the console and /mail of Essentials have their own).");
        // 0 makes Mail.send drop whatever subject is typed.
        c.subjectMax = cfg.getInt("subjectMax", l, 60, 0, 200, "Longest subject, characters (0 - no field \"Тема\").");
        c.textMax = cfg.getInt("textMax", l, 1000, 10, 4000, "Longest text, characters (the subject included).");
        c.linesMax = cfg.getInt("linesMax", l, 30, 1, 200, "Most lines of a text.");
        // The least value is 1, so a box can never be made to refuse every letter.
        c.inboxMax = cfg.getInt("inboxMax", l, 100, 1, 2000, "A box holding this many letters takes no more (the sender is told).");
        // With 0 no copy is kept, and a send selects nothing.
        c.sentMax = cfg.getInt("sentMax", l, 100, 0, 2000, "Copies of sent letters kept per player (the oldest go first; 0 - no sent box).");
        // 0 turns the pause off; the hourly cap still applies.
        c.sendGapSeconds = cfg.getInt("sendGapSeconds", l, 15, 0, 3600, "Pause between two letters of one player, seconds.");
        // 0 turns only the hourly cap off; the pause still applies.
        c.sendsPerHour = cfg.getInt("sendsPerHour", l, 30, 0, 10_000, "Most letters of one player an hour (0 - no limit).");
        c.selfSend = cfg.getBoolean("selfSend", l, false, "A player may write to himself.");
        c.respectMute = cfg.getBoolean("respectMute", l, true, "A player muted in Essentials writes no letters (as /mail send).");
        c.respectIgnore = cfg.getBoolean("respectIgnore", l, true,
                "A letter to a player who ignores the sender (Essentials /ignore) is not delivered, and the sender is told \"sent\" (as /mail send).");

        String n = "notices";
        cfg.setCategoryComment(n, "How a player learns about letters.");
        c.hideEssentialsLines = cfg.getBoolean("hideEssentialsLines", n, true,
                "Players with FineMail do not see the mail lines of Essentials in the chat (\"У Вас есть N новых писем!...\" at the join\n"
                        + "and after each command, \"Нет новых писем.\"): they get the badge of the tab and the cards instead. Players without\n"
                        + "FineMail see them as before. Only with source = essentials.");
        String[] extra = cfg.getStringList("extraHidden", n, new String[0],
                "More lines to hide for players with FineMail: Java regular expressions of the whole line without colours.");
        // Blank entries are skipped and the rest trimmed; the list fills only here, so each load
        // needs a new object.
        for (String e : extra) if (e != null && !e.trim().isEmpty()) c.extraHidden.add(e.trim());
        c.cards = cfg.getBoolean("cards", n, true, "Cards of FineNotifications 1.2+ \"Новое письмо от ...\" and at the join \"У вас N непрочитанных писем\".");
        c.cardSeconds = cfg.getInt("cardSeconds", n, 20, 3, 300, "How long a card stays, seconds.");
        c.cardIcon = cfg.getString("cardIcon", n, "minecraft:writable_book", "Icon of the card: mod:id[:meta].");
        c.joinDelaySeconds = cfg.getInt("joinDelaySeconds", n, 3, 0, 60, "The join card comes this many seconds after the join.");
        c.chatLines = cfg.getBoolean("chatLines", n, true,
                "Players with FineMail but without the cards (no FineNotifications 1.2) get a line in the chat with a link that opens the window.");
        c.pollTicks = cfg.getInt("pollTicks", n, 20, 5, 1200,
                "How often the lists of Essentials are looked at for letters that came another way (/mail send, the console), ticks.");
        c.knownMax = cfg.getInt("knownMax", n, 5000, 0, 100_000,
                "Most offline nicks sent to the window for the hints of the field \"Кому\".");

        // The file is written only when defaults or comments were added, so an unchanged file is
        // left alone.
        if (cfg.hasChanged()) cfg.save();
        return c;
    }
}
