// Stand-in for Minecraft's WrongUsageException: answered as "Usage: ...".
package net.minecraft.command;

public class WrongUsageException extends CommandException {
    public WrongUsageException(String key, Object... args) { super(key, args); }
}
