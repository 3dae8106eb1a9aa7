/*
 * Registers the root command under the name rewards and the alias rw, and dispatches to
 * subcommands held in a list. The first argument picks a subcommand by case-insensitive name. The
 * remaining arguments are passed on with that first element removed, so each subcommand reads its
 * own arguments starting at index 0.
 */
package ru.lorlano.dailyrewards.server.command;

import static ru.lorlano.dailyrewards.server.command.SubCommand.Color.INFO;
import static ru.lorlano.dailyrewards.server.command.SubCommand.Color.VALUE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.ChatComponentText;

public class MainCommand extends CommandBase {

    /**
     * Searched in insertion order, and the first name that matches handles the call.
     */
    List<SubCommand> commands = new ArrayList<>();

    public MainCommand() {
        commands.add(new ReloadCommand());
        commands.add(new InventoryCommand());
        commands.add(new CategoryCommand());
        commands.add(new HelpCommand());
        commands.add(new DayCommand());
        commands.add(new AddCommand());
        commands.add(new LuckCommand());
        commands.add(new GiveCommand());
    }

    @Override
    public String func_71517_b() {
        return "rewards";
    }

    @Override
    public List func_71514_a() {
        List<String> aliases = new ArrayList<String>();
        aliases.add("rewards");
        aliases.add("rw");
        return aliases;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return VALUE + "/rw help - " + INFO + "Display mod commands.";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // With no arguments, only the help line is sent to the sender.
        if (args.length == 0) {
            sender.func_145747_a(new ChatComponentText(func_71518_a(sender)));
            return;
        }
        for (SubCommand command : commands) {
            if (args[0].equalsIgnoreCase(command.getSubCommand())) {
                // For example, "/rw luck somebody get" gives the luck subcommand the arguments
                // ["somebody", "get"].
                command.processCommand(sender, Arrays.copyOfRange(args, 1, args.length));
                return;
            }
        }
        // An unknown subcommand name falls through to the same help line as an empty call.
        sender.func_145747_a(new ChatComponentText(func_71518_a(sender)));
    }

}
