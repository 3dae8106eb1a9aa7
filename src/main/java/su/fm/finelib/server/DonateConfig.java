/*
 * Holds the settings for the donate currency: the database connection, the charge, the window text
 * and the site journal. read() builds a fresh instance from a Forge Configuration, filling the
 * [donate] and [donate_log] categories with defaults equal to the field initializers. It also
 * parses the meta string list into an ordered key-to-value map. The caller's folder and source
 * only reach the category comment text and the default source meta entry. ready() is the gate that
 * needs both the switch and a non-blank url.
 */
package su.fm.finelib.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.common.config.Configuration;

/**
 * The [donate] and [donate_log] blocks of a mod config: the donate currency is the
 * balance of the player in the users table of the site, and every charge and refund
 * can be written as one row of the site's journal.
 */
public final class DonateConfig
{
    // --- the connection ---
    public boolean enabled;
    public String url = "";
    public String user = "";
    public String password = "";
    public String urlParameters = "useUnicode=true&characterEncoding=UTF-8";
    public int connectTimeout = 5;
    public int queryTimeout = 10;

    // --- the charge ---
    /** the balance shown in the window is re-read at most this often */
    public int cacheSeconds = 5;
    /** name of the donate currency after a number */
    public String currency = "F";

    // --- the window ---
    public String label = "Донат";
    public String offText = "недоступно на этом сервере";

    // --- the journal of the cabinet of the site ---
    public boolean siteLog = true;
    /**
     * The field default is the same INSERT text that read() passes as the config default, so an
     * instance not built by read() carries the same journal row shape.
     */
    public String logSql =
            "INSERT INTO `lk_logs` (`level`, `action`, `user_id`, `username`, `ip`,"
                    + " `user_agent`, `message`, `meta`)"
                    + " VALUES ('info', {action}, {user_id}, {name}, '', '', {text}, {meta})";
    public String logChargeAction = "game_spend";
    public String logRefundAction = "game_refund";
    public String logChargeText = "Купил в игре: {what}";
    public String logRefundText = "Возврат в игре: {what}";
    public String logServer = "TechnoMagic";
    /** the JSON object of {meta}: key -> value with placeholders */
    public final Map<String, String> logMeta = new LinkedHashMap<>();
    public static final String LK_LOGS =
            "INSERT INTO `lk_logs` (`level`, `action`, `user_id`, `username`, `ip`,"
                    + " `user_agent`, `message`, `meta`)"
                    + " VALUES ('info', {action}, {user_id}, {name}, '', '', {text}, {meta})";

    // ------------------------------------------------------------------

    public static DonateConfig read(Configuration cfg, String folder, String source)
    {
        // Each call starts from a new instance, so meta entries never pile up across repeated
        // reads.
        DonateConfig c = new DonateConfig();
        String d = "donate";
        // The literal offText default is pasted here rather than c.offText, because the comment is
        // written before offText is read; a configured offText does not change this comment.
        cfg.setCategoryComment(d, "The donate currency: the balance of the player on the site"
                + " (the table of the users of the site).\nIt is SHARED with the site and the"
                + " battle server: every charge and refund is written to " + folder + "/donate.log."
                + "\nOff by default: donate prices then show \"" + "недоступно на этом сервере"
                + "\" and cannot be paid.\nA charge is a compare-and-set UPDATE: SET"
                + " money=<new> WHERE name=? AND money=<the value just read> (retried when"
                + " the site changed it).");
        // Off by default, so ready() stays false until an admin turns it on, whatever url is set.
        c.enabled = cfg.getBoolean("enabled", d, false, "Donate prices can be paid.");
        c.url = cfg.getString("url", d, "", "jdbc:mysql://host:3306/base");
        c.user = cfg.getString("user", d, "", "Database user.");
        c.password = cfg.getString("password", d, "", "Database password.");
        // These three fields are declared at the bottom of the class but are filled here like the
        // others.
        c.table = cfg.getString("table", d, "dle_users", "Table of the users of the site.");
        c.nameColumn = cfg.getString("nameColumn", d, "name", "Column with the player name (unique).");
        c.moneyColumn = cfg.getString("moneyColumn", d, "money",
                "Column with the balance (varchar on the site: \"150\", \"12.5\").");
        c.urlParameters = cfg.getString("urlParameters", d,
                "useUnicode=true&characterEncoding=UTF-8", "Added to the url when missing there.");
        // Forge clamps values outside the bounds, e.g. a configured 0 becomes 1 and 500 becomes
        // 120; queryTimeout is clamped to 1..300 the same way.
        c.connectTimeout = cfg.getInt("connectTimeoutSeconds", d, 5, 1, 120, "");
        c.queryTimeout = cfg.getInt("queryTimeoutSeconds", d, 10, 1, 300, "");
        // Unlike the timeouts, 0 is allowed here.
        c.cacheSeconds = cfg.getInt("cacheSeconds", d, 5, 0, 600,
                "A balance shown in the window is read again at most this often.");
        c.currency = cfg.getString("currency", d, "F",
                "Name of the donate currency after a number (the site writes F).");
        c.label = cfg.getString("label", d, "Донат", "Its name in the window.");
        c.offText = cfg.getString("offText", d, "недоступно на этом сервере",
                "Shown at donate prices while enabled=false.");
        c.idColumn = cfg.getString("idColumn", d, "user_id",
                "Column with the id of a user ({user_id} of logSql; empty when"
                + " the journal needs none).");

        String lk = "donate_log";
        cfg.setCategoryComment(lk, "The journal of the cabinet of the site: one row for every"
                + " charge and refund of the donate currency (1.2.0).\nlogSql is ONE INSERT; its"
                + " placeholders become parameters of a prepared statement (never pasted into the"
                + " SQL):\n{user_id} {name} {amount} (signed: -80 a charge, 80 a refund) {abs}"
                + " {sign} {before} {after} {text} {what} {time} (unix seconds)\n{millis}"
                + " {datetime} {date} {op} {kind} (charge or refund) {action} {server} {meta} (the"
                + " JSON object of logMeta).\nWhen the site changes its tables only this category"
                + " changes. A failed row goes to donate.log (SITELOG-FAILED), the money stays.");
        // The key "enabled" lives in the donate_log category, so it is separate from
        // donate.enabled; both must be true for the journal per its comment.
        c.siteLog = cfg.getBoolean("enabled", lk, true,
                "Write the journal of the cabinet (only while donate is on).");
        c.logSql = cfg.getString("logSql", lk,
                "INSERT INTO `lk_logs` (`level`, `action`, `user_id`, `username`, `ip`,"
                        + " `user_agent`, `message`, `meta`)"
                        + " VALUES ('info', {action}, {user_id}, {name}, '', '', {text}, {meta})",
                "The INSERT of one row.");
        c.logChargeAction = cfg.getString("chargeAction", lk, "game_spend", "{action} of a charge.");
        c.logRefundAction = cfg.getString("refundAction", lk, "game_refund", "{action} of a refund.");
        c.logChargeText = cfg.getString("chargeText", lk, "Купил в игре: {what}",
                "{text} of a charge ({what}: the lot and how many).");
        c.logRefundText = cfg.getString("refundText", lk, "Возврат в игре: {what}",
                "{text} of a refund.");
        c.logServer = cfg.getString("server", lk, "TechnoMagic", "{server}: the name of the server for the site.");
        // The source entry takes the caller's argument at read time, so each mod's default meta
        // names its own source.
        String[] meta = cfg.getStringList("meta", lk, new String[]{
                "server_name={server}", "source=" + source, "price={abs}", "delta={amount}",
                "money_before={before}", "money_after={after}", "op={op}"
        }, "The JSON object of {meta}, key=value; a value that is one numeric placeholder"
                + " is a JSON number.");
        for (String kv : meta)
        {
            // The split is at the first '=' only, so "a=b=c" maps "a" to "b=c".
            int eq = kv.indexOf('=');
            // An entry with no '=' (eq -1) or an empty key (eq 0, e.g. "=x") is skipped silently.
            if (eq > 0)
            {
                // Key and value are trimmed, so "price = {abs}" maps "price" to "{abs}". A
                // repeated key overwrites the earlier value, and the LinkedHashMap keeps the first
                // insertion position for the JSON order.
                c.logMeta.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            }
        }
        return c;
    }

    /** column of the user id, for {user_id} */
    public String idColumn = "user_id";

    /** donate is on AND has a connect url. */
    public boolean ready()
    {
        // The url is trimmed before the emptiness test, so a url of only spaces counts as missing
        // and keeps donate off.
        return enabled && url != null && !url.trim().isEmpty();
    }

    // the users table of the site and its columns
    public String table = "dle_users";
    /**
     * Each of these defaults matches the default read() passes for the same key.
     */
    public String nameColumn = "name";
    public String moneyColumn = "money";
}
