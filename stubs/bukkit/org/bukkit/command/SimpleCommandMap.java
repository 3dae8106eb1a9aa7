// Stand-in for Bukkit's SimpleCommandMap: commands under their names, aliases and "prefix:name".
package org.bukkit.command;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {
    /**
     * Starts empty, where Bukkit's map also holds the server's built-in commands.
     */
    protected final Map<String, Command> knownCommands = new LinkedHashMap<String, Command>();

    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.trim().toLowerCase();
        knownCommands.put(prefix + ":" + command.getName().toLowerCase(), command);
        boolean own = put(command.getName(), command);
        for (String alias : command.getAliases()) {
            knownCommands.put(prefix + ":" + alias.toLowerCase(), command);
            put(alias, command);
        }
        return own;
    }

    /** A name already taken keeps its first command (the later one stays reachable by prefix:name). */
    private boolean put(String name, Command command) {
        String n = name.toLowerCase();
        if (knownCommands.containsKey(n)) return false;
        knownCommands.put(n, command);
        return true;
    }

    public boolean dispatch(CommandSender sender, String cmdLine) throws CommandException {
        String[] args = cmdLine.split(" ");
        if (args.length == 0) return false;
        String label = args[0].toLowerCase();
        Command target = getCommand(label);
        if (target == null) return false;
        // An exception from execute passes through as thrown, where Bukkit wraps any that is not a
        // CommandException in one.
        target.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        return true;
    }

    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase());
    }

    public Collection<Command> getCommands() {
        return new LinkedHashSet<Command>(knownCommands.values());
    }

}
