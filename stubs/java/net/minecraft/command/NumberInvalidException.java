// Stand-in for Minecraft's NumberInvalidException.
package net.minecraft.command;

public class NumberInvalidException extends CommandException {
    /**
     * Only the key-and-arguments constructor; Minecraft's also has a no-argument one.
     */
    public NumberInvalidException(String key, Object... args) { super(key, args); }
}
