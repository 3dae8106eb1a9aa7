// Stand-in for iConomy 6's minidb file: one account a line, "name key:value key:value", read when opened.
package com.iCo6.IO.mini;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;

/**
 * Read-only: nothing here writes the file back, whereas iConomy's Mini can add, change and save
 * accounts.
 */
public class Mini {
    private final LinkedHashMap<String, Arguments> indices = new LinkedHashMap<String, Arguments>();

    public Mini(String folder, String database) {
        File file = new File(folder, database);
        if (!file.isFile()) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] words = line.trim().split("\\s+");
                if (words[0].isEmpty() || words[0].startsWith("#")) continue;
                Arguments a = new Arguments();
                for (int i = 1; i < words.length; i++) {
                    int colon = words[i].indexOf(':');
                    if (colon > 0) a.setValue(words[i].substring(0, colon), words[i].substring(colon + 1));
                }
                indices.put(words[0], a);
            }
        } catch (IOException e) {
            throw new RuntimeException("iConomy: " + file + " not read", e);
        }
    }

    /** The accounts by name, in the file's order. */
    public LinkedHashMap<String, Arguments> getIndices() { return indices; }
}
