// Stand-in for Minecraft's RConConsoleSource: the remote console as a command sender; what it is told is kept in its buffer.
package net.minecraft.network.rcon;

import net.minecraft.command.ICommandSender;
import net.minecraft.util.IChatComponent;

public class RConConsoleSource implements ICommandSender {
    public static final RConConsoleSource field_70010_a = new RConConsoleSource();
    private final StringBuffer buffer = new StringBuffer();

    public void func_70007_b() { buffer.setLength(0); }

    public String func_70008_c() { return buffer.toString(); }

    public String func_70005_c_() { return "Rcon"; }

    public void func_145747_a(IChatComponent message) { buffer.append(message.func_150260_c()); }

    public boolean func_70003_b(int level, String command) { return true; }
}
