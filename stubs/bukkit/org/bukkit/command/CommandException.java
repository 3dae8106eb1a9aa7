// Stand-in for Bukkit's CommandException: a command failed to run.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
