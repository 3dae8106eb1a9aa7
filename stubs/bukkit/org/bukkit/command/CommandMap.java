// Stand-in for Bukkit's CommandMap: the plugins' commands by name and alias.
package org.bukkit.command;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    /** Runs the line (without its slash) if it names a command here; false when none. */
    boolean dispatch(CommandSender sender, String cmdLine) throws CommandException;

    Command getCommand(String name);
}
