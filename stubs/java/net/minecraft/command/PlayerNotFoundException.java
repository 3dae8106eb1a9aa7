// Stand-in for Minecraft's PlayerNotFoundException.
package net.minecraft.command;

public class PlayerNotFoundException extends CommandException {
    /**
     * Only the no-argument constructor; Minecraft's also takes a key and arguments.
     */
    public PlayerNotFoundException() { super("commands.generic.player.notFound"); }
}
