/*
 * Base for one sub-command: a subclass supplies its name, its usage line and its handler, and
 * printMessageToSender wraps text in a chat component for the sender. Color's toString yields the
 * formatting code, so a value concatenated in front of text colours what follows, as in
 * Color.ERROR + message.
 */
package ru.lorlano.dailyrewards.server.command;

import net.minecraft.command.ICommandSender;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

/**
 * One /rw sub-command: MainCommand matches its name and hands it the arguments after the name.
 */
public abstract class SubCommand {

    public abstract String getSubCommand();

    public abstract String getSubCommandUsage();

    public abstract void processCommand(ICommandSender sender, String[] args);

    protected void printMessageToSender(ICommandSender sender, String message) {
        sender.func_145747_a(new ChatComponentText(message));
    }

    /**
     * Message colours; each is concatenated into the text as its colour code.
     */
    public enum Color {
        ERROR(EnumChatFormatting.RED),
        INFO(EnumChatFormatting.GRAY),
        VALUE(EnumChatFormatting.GOLD);

        private final EnumChatFormatting formatting;

        Color(EnumChatFormatting formatting) {
            this.formatting = formatting;
        }

        @Override
        public String toString() {
            return formatting.toString();
        }
    }
}
