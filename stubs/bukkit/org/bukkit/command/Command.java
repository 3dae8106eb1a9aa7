// Stand-in for Bukkit's Command: a named command with aliases and usage.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Bukkit's real Command also has a description, permission, label and registration, all left out
 * here.
 */
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<String>();
    protected String usageMessage;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<String>(aliases);
        return this;
    }
}
