// Stand-in for NBTKits' /kit <name>: gives the player the kit of kits/<name>.kit ({kit: items, time: seconds
// between takings}) by the rights kits.kit.<name> and kits.bypass, and stamps players/<name>-<player> ({time: ms}).
package com.gamerforea.nbtkits;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ChatComponentText;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class CommandKit extends CommandBase {
    private final File folder;

    CommandKit(File folder) {
        this.folder = folder;
    }

    public String func_71517_b() { return "kit"; }

    public String func_71518_a(ICommandSender sender) { return "/kit <name>"; }

    public int func_82362_a() { return 0; }

    public boolean func_71519_b(ICommandSender sender) { return sender instanceof EntityPlayerMP; }

    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length != 1) throw new WrongUsageException(func_71518_a(sender));
        EntityPlayerMP player = (EntityPlayerMP) sender;
        Player bukkit = Bukkit.getPlayerExact(player.func_70005_c_());
        String id = args[0].toLowerCase(Locale.ROOT);
        File file = new File(folder, "kits/" + id + ".kit");
        NBTTagCompound kit = file.isFile() ? read(file) : null;
        if (kit == null) {
            tell(player, "\u00a7cNo kit " + id);
            return;
        }
        if (bukkit == null || !bukkit.hasPermission("kits.kit." + id)) {
            tell(player, "\u00a7cYou may not take the kit " + id);
            return;
        }
        File stamp = new File(folder, "players/" + id + "-" + player.func_70005_c_());
        NBTTagCompound last = stamp.isFile() ? read(stamp) : null;
        long now = System.currentTimeMillis();
        long left = last == null ? 0 : (last.func_74763_f("time") + kit.func_74763_f("time") * 1000L - now + 999L) / 1000L;
        if (left > 0 && !bukkit.hasPermission("kits.bypass")) {
            tell(player, "\u00a7cThe kit " + id + " can be taken again in " + left + " s");
            return;
        }
        NBTTagList items = kit.func_150295_c("kit", 10);
        for (int i = 0; i < items.func_74745_c(); i++) {
            ItemStack stack = ItemStack.func_77949_a(items.func_150305_b(i));
            if (stack == null) continue;
            if (!player.field_71071_by.func_70441_a(stack) && stack.field_77994_a > 0) player.func_71019_a(stack, false);
        }
        NBTTagCompound taken = new NBTTagCompound();
        taken.func_74772_a("time", now);
        try {
            stamp.getParentFile().mkdirs();
            Files.write(stamp.toPath(), CompressedStreamTools.func_74798_a(taken));
        } catch (IOException e) {
            throw new RuntimeException("NBTKits: " + stamp + " not written", e);
        }
        tell(player, "\u00a7aYou got the kit " + id);
    }

    private static NBTTagCompound read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return CompressedStreamTools.func_74796_a(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void tell(EntityPlayerMP player, String text) {
        player.func_145747_a(new ChatComponentText(text));
    }
}
