// Stand-in for iConomy 6's Database: which store holds the accounts, and the store itself.
package com.iCo6.IO;

import com.iCo6.IO.mini.Mini;
import java.io.File;

public class Database {
    /**
     * Only MiniDB here; iConomy 6 also offers SQL stores.
     */
    public enum Type { MiniDB }

    private final Type type;
    private final Mini mini;

    public Database(Type type, File folder) {
        this.type = type;
        this.mini = new Mini(folder.getPath(), "accounts.mini");
    }

    public Type getType() { return type; }

    public Mini getDatabase() { return mini; }
}
