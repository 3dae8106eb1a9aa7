// Stand-in for the iConomy 6 plugin: its accounts in the minidb store plugins/iConomy/accounts.mini, opened at enable.
package com.iCo6;

import com.iCo6.IO.Database;
import com.iCo6.system.Queried;
import org.bukkit.plugin.java.JavaPlugin;

public class iConomy extends JavaPlugin {
    /** The store of the accounts; null until the plugin is enabled. */
    public static Database Database;

    public iConomy() {
        super("iConomy", "6.0.9b");
    }

    @Override
    public void onEnable() {
        Database = new Database(com.iCo6.IO.Database.Type.MiniDB, getDataFolder());
        Queried.database = Database.getDatabase();
    }

    @Override
    public void onDisable() {
        Queried.database = null;
        Database = null;
    }
}
