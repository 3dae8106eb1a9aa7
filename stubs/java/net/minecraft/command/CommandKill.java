// Stand-in for Minecraft's /kill: the player who types it dies where he stands (this stand-in has no health,
// so the death comes straight; he is not moved to a respawn point).
package net.minecraft.command;

import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.DamageSource;

public class CommandKill extends CommandBase {
    public String func_71517_b() { return "kill"; }

    public int func_82362_a() { return 0; }

    public String func_71518_a(ICommandSender sender) { return "commands.kill.usage"; }

    public void func_71515_b(ICommandSender sender, String[] args) {
        func_71521_c(sender).func_70645_a(DamageSource.field_76380_i);
        sender.func_145747_a(new ChatComponentTranslation("commands.kill.success"));
    }
}
