// Stand-in for Minecraft's CommandException: an error told to the sender, as a lang key with arguments.
package net.minecraft.command;

public class CommandException extends RuntimeException {
    private final Object[] args;

    public CommandException(String key, Object... args) {
        super(key);
        this.args = args;
    }

    public Object[] func_74844_a() { return args; }
}
