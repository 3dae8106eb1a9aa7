// Stand-in for Minecraft's /tp: "/tp [player] x y z" moves a player to a place, "/tp [player] other" to another
// player (absolute coordinates only).
package net.minecraft.command.server;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.NumberInvalidException;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentTranslation;

public class CommandTeleport extends CommandBase {
    public String func_71517_b() { return "tp"; }

    public int func_82362_a() { return 2; }

    public String func_71518_a(ICommandSender sender) { return "commands.tp.usage"; }

    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length != 1 && args.length != 2 && args.length != 3 && args.length != 4)
            throw new WrongUsageException("commands.tp.usage");
        boolean named = args.length == 2 || args.length == 4;
        EntityPlayerMP who = named ? func_82359_c(sender, args[0]) : func_71521_c(sender);
        int at = named ? 1 : 0;
        double x, y, z;
        if (args.length - at == 1) {
            // No dimension check here; Minecraft's refuses a target player in another dimension.
            EntityPlayerMP to = func_82359_c(sender, args[at]);
            x = to.field_70165_t;
            y = to.field_70163_u;
            z = to.field_70161_v;
        } else {
            x = number(args[at]);
            y = number(args[at + 1]);
            z = number(args[at + 2]);
        }
        who.field_71135_a.func_147364_a(x, y, z, who.field_70177_z, who.field_70125_A);
        // Always the coordinates message here; Minecraft's sends commands.tp.success with both
        // names for a player target.
        sender.func_145747_a(new ChatComponentTranslation("commands.tp.success.coordinates", who.func_70005_c_(), x, y, z));
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new NumberInvalidException("commands.generic.num.invalid", s);
        }
    }
}
