/*
 * Handles the admin `/boxes` command, dispatching on its first argument to list box types, hand
 * out boxes or keys, show or reset a player's daily limits, reload the boxes, or append the held
 * item or the inventory as JSON to a dump file. Every item handout goes through `give`, which
 * tries the inventory, drops what does not fit, and then syncs the open container. Dumps go
 * through `dump`, and chat replies go through `say`. Tab completion offers the subcommands, online
 * player names, names known to `Limits`, and box names.
 */
package su.fm.customboxes;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

import org.apache.commons.io.FileUtils;

/** {@code /boxes} — выдача ящиков и ключей, лимиты, перечитка и дамп предметов. */
public final class BoxesCommand extends CommandBase {

    @Override
    public String func_71517_b() {
        return "boxes";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public String func_71518_a(final ICommandSender sender) {
        return "/boxes list | give <игрок> [<ящик>|all] [кол-во] | key <игрок> [кол-во] | limits <игрок> [reset]"
                + " | reload | item | inventory";
    }

    @Override
    public void func_71515_b(final ICommandSender sender, final String[] args) {
        if (args.length == 0) {
            throw new WrongUsageException(func_71518_a(sender));
        }
        // The subcommand is matched case-insensitively; any unknown word falls to the usage error
        // at the end.
        switch (args[0].toLowerCase()) {
            case "list" -> {
                for (final BoxType t : BoxType.all()) {
                    // The colour is printed as six hex digits only for tinted boxes; the key and
                    // hidden notes appear only when those flags are set.
                    say(sender, EnumChatFormatting.GRAY + t.name + EnumChatFormatting.RESET + " — " + t.itemname
                            + EnumChatFormatting.DARK_GRAY + " (" + t.entries.size() + " предметов, " + t.model
                            + (t.tinted ? String.format(" #%06x", t.color) : "")
                            + (t.needkey ? ", нужен ключ" : "") + (t.hidden ? ", скрыт в Ларцах" : "")
                            + ", приоритет " + t.priority + ")");
                }
                // An empty type list prints nothing in the loop above, so this hint is the only
                // reply then.
                if (BoxType.all().isEmpty()) {
                    say(sender, "Ящиков нет: config/finehub/customboxes/CustomBoxes/*.json");
                }
            }
            case "give" -> {
                if (args.length < 2) {
                    throw new WrongUsageException(func_71518_a(sender));
                }
                final EntityPlayerMP player = func_82359_c(sender, args[1]);
                int n = 1;
                int end = args.length;
                // A trailing number counts as the amount only when there are more than three
                // arguments. For "give Steve Gold Box 3", end is 5, so n is 3, end becomes 4 and
                // the name is "Gold Box". For "give Steve 3", the "3" is read as the box name.
                if (end > 3 && args[end - 1].matches("\\d+")) {
                    // The amount is read with bounds 1 and 64.
                    n = func_71532_a(sender, args[end - 1], 1, 64);
                    end--;
                }
                // With no name given, the command behaves as "all".
                final String name = end > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, end)) : "all";
                if (name.equalsIgnoreCase("all") || name.equals("*")) {
                    if (BoxType.all().isEmpty()) {
                        throw new CommandException("Ящиков нет: config/finehub/customboxes/CustomBoxes/*.json");
                    }
                    // For "all" or "*", each type is given n times. Every unit is a separate
                    // one-item stack.
                    for (final BoxType t : BoxType.all()) {
                        for (int i = 0; i < n; i++) {
                            give(player, t.stack(1));
                        }
                    }
                    say(sender, "Выдано по " + n + " шт. каждого из " + BoxType.all().size() + " ящиков игроку "
                            + player.func_70005_c_());
                    return;
                }
                BoxType type = BoxType.get(name);
                // последнее число могло быть частью имени ящика
                if (type == null && end < args.length) {
                    // Example: for a box named "Crate 7", the input "give Steve Crate 7" first
                    // fails on "Crate". The lookup is then retried with the number kept in the
                    // name, and the amount falls back to 1.
                    type = BoxType.get(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
                    n = 1;
                }
                if (type == null) {
                    throw new CommandException("Нет ящика " + name + ": /boxes list");
                }
                // Units are given one at a time, so any that do not fit are dropped one by one by
                // `give`.
                for (int i = 0; i < n; i++) {
                    give(player, type.stack(1));
                }
                say(sender, "Выдано " + n + " x " + type.itemname + " (" + type.name + ") игроку " + player.func_70005_c_());
            }
            case "key" -> {
                if (args.length < 2) {
                    throw new WrongUsageException(func_71518_a(sender));
                }
                final EntityPlayerMP player = func_82359_c(sender, args[1]);
                // Only `args[2]` is read as the count; further arguments are ignored.
                final int n = args.length > 2 ? func_71532_a(sender, args[2], 1, 64) : 1;
                for (int i = 0; i < n; i++) {
                    give(player, new ItemStack(CustomBoxes.key));
                }
                say(sender, "Выдано ключей: " + n + " игроку " + player.func_70005_c_());
            }
            case "limits" -> {
                if (args.length < 2) {
                    throw new WrongUsageException("/boxes limits <игрок> [reset]");
                }
                // The online lookup uses the typed name. When the player is offline, `online`
                // stays null and the typed name is used as is, so the limits of offline players
                // can still be shown or reset.
                final EntityPlayerMP online = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(args[1]);
                final String name = online != null ? online.func_70005_c_() : args[1];
                if (args.length > 2 && args[2].equalsIgnoreCase("reset")) {
                    // `reset` reports whether any counters existed. The action is logged with the
                    // sender's name either way.
                    final boolean had = Limits.reset(name, online);
                    say(sender, had ? EnumChatFormatting.GREEN + "Счётчики " + name + " за сегодня обнулены"
                            : "У " + name + " сегодня нет открытых ящиков");
                    CustomBoxes.LOG.info(sender.func_70005_c_() + " reset the box limits of " + name
                            + (had ? "" : " (nothing to reset)"));
                } else {
                    say(sender, Limits.describe(name, online));
                }
            }
            case "reload" -> {
                // The result of `CustomBoxes.reload()` is shown inside the message, and the
                // rewards-window sections only when they are non-null.
                say(sender, EnumChatFormatting.GREEN + "Ящики перечитаны: " + CustomBoxes.reload()
                        + ", отправлены всем онлайн");
                if (CustomBoxes.lastSections != null) {
                    say(sender, EnumChatFormatting.GRAY + "Окно Награды (DailyRewards-FM): "
                            + CustomBoxes.lastSections);
                }
            }
            case "item" -> {
                // Both dump subcommands need a player sender, because they read that player's held
                // item or inventory.
                final EntityPlayerMP player = func_71521_c(sender);
                final ItemStack held = player.func_70694_bm();
                if (held == null) {
                    throw new CommandException("В руке ничего нет");
                }
                dump("// Item: " + held.func_82833_r() + "\n" + Json.GSON.toJson(held, ItemStack.class), player);
            }
            case "inventory" -> {
                final EntityPlayerMP player = func_71521_c(sender);
                final List<Object> items = new ArrayList<>();
                // Empty slots are null and are skipped. Each filled slot becomes an entry with min
                // 1, max 1, weight 10 and its serialized stack.
                for (final ItemStack s : player.field_71071_by.field_70462_a) {
                    if (s != null) {
                        final JsonObject e = new JsonObject();
                        e.addProperty("min", 1);
                        e.addProperty("max", 1);
                        e.addProperty("weight", 10);
                        e.add("itemstack", Json.GSON.toJsonTree(s, ItemStack.class));
                        items.add(e);
                    }
                }
                if (items.isEmpty()) {
                    throw new CommandException("Инвентарь пуст");
                }
                // The entries are wrapped as {"items": [...]}. With no filled slots, the command
                // fails before any file write.
                dump("{\"items\": " + Json.GSON.toJson(items) + "}", player);
            }
            default -> throw new WrongUsageException(func_71518_a(sender));
        }
    }

    private static void give(final EntityPlayerMP player, final ItemStack stack) {
        // When the stack is not fully accepted by the inventory, it is dropped at the player.
        if (!player.field_71071_by.func_70441_a(stack)) {
            player.func_71019_a(stack, false);
        }
        // This runs on both paths, so the container update follows either the insert or the drop.
        player.field_71069_bz.func_75142_b();
    }

    // дописывает в CustomBoxesDump.txt в рабочей папке сервера
    private static void dump(final String text, final EntityPlayerMP player) {
        try {
            // The last argument `true` appends to the file, which lives in the server's working
            // folder. Each block starts with the player's name and the current date.
            FileUtils.write(new File("CustomBoxesDump.txt"),
                    "// Dump from " + player.func_70005_c_() + ", " + new Date() + "\n" + text + "\n",
                    StandardCharsets.UTF_8, true);
            say(player, "Записано в CustomBoxesDump.txt");
        } catch (final IOException e) {
            // A failed write reaches the sender as a command error carrying the IO message.
            throw new CommandException("Не записалось: " + e.getMessage());
        }
    }

    private static void say(final ICommandSender sender, final String text) {
        sender.func_145747_a(new ChatComponentText(text));
    }

    @Override
    public List<String> func_71516_a(final ICommandSender sender, final String[] args) {
        // `args.length` includes the word being typed, so 1 means the subcommand itself is being
        // completed.
        if (args.length == 1) {
            return func_71530_a(args, new String[]{"list", "give", "key", "limits", "reload", "item", "inventory"});
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("key"))) {
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("limits")) {
            // The case-insensitive `TreeSet` merges online names with `Limits` names, drops
            // entries that differ only in case, and keeps them sorted.
            final Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            names.addAll(Arrays.asList(MinecraftServer.func_71276_C().func_71213_z()));
            names.addAll(Limits.names());
            return func_71530_a(args, names.toArray(new String[0]));
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("limits")) {
            return func_71530_a(args, new String[]{"reset"});
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            final List<String> names = new ArrayList<>();
            // "all" comes first, followed by the box names in the order `BoxType.all()` returns
            // them.
            names.add("all");
            for (final BoxType t : BoxType.all()) {
                names.add(t.name);
            }
            return func_71530_a(args, names.toArray(new String[0]));
        }
        // Any other position gets null, so nothing is suggested.
        return null;
    }
}
