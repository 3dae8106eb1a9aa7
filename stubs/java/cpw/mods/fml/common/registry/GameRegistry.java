// Stand-in for FML's GameRegistry: item registration and look-up by mod id and name.
package cpw.mods.fml.common.registry;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.ModContainer;
import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public class GameRegistry {

    /** Registers the item under the calling mod's id, as "modid:name". */
    public static Item registerItem(Item item, String name) {
        // FML takes the mod id from the mod container that is active during loading; here it comes
        // from the caller's package, so an item registered from a class outside its mod's main
        // package is put under minecraft.
        GameData.registerItem(item, callerModId() + ":" + name);
        return item;
    }

    public static Item findItem(String modId, String name) {
        return GameData.getItemRegistry().func_82594_a(modId + ":" + name);
    }

    public static Block findBlock(String modId, String name) {
        return GameData.getBlockRegistry().func_82594_a(modId + ":" + name);
    }

    /** A new stack of the named item (or of the named block's item); null when there is none. */
    public static ItemStack findItemStack(String modId, String name, int count) {
        Item item = findItem(modId, name);
        if (item == null) {
            Block block = findBlock(modId, name);
            item = block == null ? null : Item.func_150898_a(block);
        }
        return item == null ? null : new ItemStack(item, count, 0);
    }

    public static UniqueIdentifier findUniqueIdentifierFor(Item item) {
        String name = GameData.getItemRegistry().func_148750_c(item);
        return name == null ? null : new UniqueIdentifier(name);
    }

    /**
     * The mod whose code calls: the loaded mod whose main class's package holds the calling class
     * (the longest such package wins); "minecraft" when none does.
     */
    private static String callerModId() {
        String caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(s -> s.map(f -> f.getDeclaringClass().getName())
                        .filter(n -> !n.startsWith("cpw.mods.fml.")).findFirst().orElse(""));
        String best = "minecraft";
        int bestLen = -1;
        for (ModContainer m : Loader.instance().getModList()) {
            if (m.getMod() == null) continue;
            String pkg = m.getMod().getClass().getPackage() == null ? "" : m.getMod().getClass().getPackage().getName();
            if ((caller.startsWith(pkg + ".")) && pkg.length() > bestLen) {
                best = m.getModId();
                bestLen = pkg.length();
            }
        }
        return best;
    }

    public static class UniqueIdentifier {
        public final String modId;
        public final String name;

        public UniqueIdentifier(String string) {
            int colon = string.indexOf(':');
            modId = colon < 0 ? "minecraft" : string.substring(0, colon);
            name = string.substring(colon + 1);
        }

        @Override
        public String toString() {
            return modId + ":" + name;
        }
    }
}
