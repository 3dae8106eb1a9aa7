package su.fm.finecart.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

/** The listing item language: how a listable string names an item. Read and write. */
final class ItemCodec {

  private ItemCodec() {}

  /** The parsed listing item: an item prototype, or the reason the parse fell short. */
  static final class Parsed {
    ItemStack proto;
    String problem;
    String problemArg;
    /** Which item format matched, plus any extra constructs that were applied. */
    String how;
  }

  /**
   * Greedy, so only the last "_digits" run is the suffix: "WOOL_2_14" tries "WOOL_2" with meta 14.
   * At most five digits, so parseInt cannot overflow.
   */
  private static final Pattern SUFFIX = Pattern.compile("(.+)_(\\d{1,5})");
  /**
   * The digit set Long.parseLong(s, 32) accepts, in either case.
   */
  private static final Pattern BASE32 = Pattern.compile("[0-9a-vA-V]{1,13}");
  private static Map<String, Item> normalized;

  static String normalize(String name) {
    // Colons and whitespace become '_' before other non-word characters are dropped:
    // "minecraft:stone slab" gives "MINECRAFT_STONE_SLAB".
    return name.toUpperCase(Locale.ROOT).replaceAll("(:|\\s)", "_").replaceAll("\\W", "");
  }

  /** Built once from the registry, on first use, and shared from then on. */
  private static synchronized Map<String, Item> normalized() {
    if (normalized == null) {
      // The lowest raw id wins a clash of normalized names: putIfAbsent in raw-id order.
      Map<String, Item> byName = new HashMap<>();
      List<Integer> ids = new ArrayList<>();
      for (Object o : Item.field_150901_e) ids.add(Item.func_150891_b((Item) o));
      // Sorted so the clash winner depends on raw id, not on registry iteration order.
      ids.sort(null);
      for (int id : ids) {
        Item item = Item.func_150899_d(id);
        String name = Item.field_150901_e.func_148750_c(item);
        if (name != null) byName.putIfAbsent(normalize(name), item);
      }
      normalized = byName;
    }
    return normalized;
  }

  /** The item resolved to {item, meta}, trying each cfg.readFormats format in order;
   *  {@code how} names what matched and takes any appended suffix. Null if nothing resolves. */
  static Object[] resolve(String main, CartConfig cfg, StringBuilder how) {
    Object[] result = resolveOnce(main, -1, cfg, how);
    // The suffix is tried only after the plain name fails and only without ':', so a name that
    // really ends in "_digits" still wins.
    if (result == null && cfg.metaSuffix && main.indexOf(':') < 0) {
      Matcher m = SUFFIX.matcher(main);
      if (m.matches()) {
        result = resolveOnce(m.group(1), Integer.parseInt(m.group(2)), cfg, how);
        if (result != null) how.append(" + meta suffix");
      }
    }
    return result;
  }

  private static Object[] resolveOnce(
      String main, int forcedMeta, CartConfig cfg, StringBuilder how) {
    for (String reads : cfg.readFormats) {
      Object[] result = null;
      if (reads.equals("bukkit")) result = bukkit(main);
      else if (reads.equals("numeric")) result = numeric(main);
      else if (reads.equals("registry")) result = registry(main);
      if (result != null) {
        // A suffix meta overrides whatever meta the format parsed.
        if (forcedMeta >= 0) result[1] = forcedMeta;
        // Cleared so only the format that matched is named.
        how.setLength(0);
        how.append(reads);
        return result;
      }
    }
    return null;
  }

  private static Object[] bukkit(String main) {
    // Limit 2: "a:b:c" leaves "b:c" as the meta, which fails to parse and passes on to the next
    // format.
    String[] parts = main.split(":", 2);
    short meta = 0;
    if (parts.length > 1) {
      try {
        meta = Short.parseShort(parts[1]);
      } catch (NumberFormatException e) {
        return null;
      }
    }
    int id = Hooks.matchMaterial(parts[0]);
    Item item = id >= 0 ? Item.func_150899_d(id) : null;
    if (item == null) {
      item = normalized().get(normalize(parts[0]));
      if (item == null && !Hooks.bukkit()) {
        try {
          // Without Bukkit, a raw numeric id is accepted as well.
          item = Item.func_150899_d(Integer.parseInt(parts[0]));
        } catch (NumberFormatException e) {
          // not a number, and nothing matched: fall through to null, which tries the next format
        }
      }
    }
    return item == null ? null : new Object[] {item, (int) meta};
  }

  private static Object[] numeric(String main) {
    // No limit, and trailing empty parts are dropped, so "5:" reads as id 5, meta 0.
    String[] parts = main.split(":");
    if (parts.length > 2) return null;
    try {
      Item item = Item.func_150899_d(Integer.parseInt(parts[0].trim()));
      // Meta outside the short range throws, giving null.
      int meta = parts.length > 1 ? Short.parseShort(parts[1].trim()) : 0;
      return item == null ? null : new Object[] {item, meta};
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static Object[] registry(String main) {
    String[] parts = main.split(":");
    // Needs modid:name, with an optional third part as meta.
    if (parts.length < 2 || parts.length > 3) return null;
    int meta = 0;
    if (parts.length == 3) {
      try {
        meta = Short.parseShort(parts[2].trim());
      } catch (NumberFormatException e) {
        return null;
      }
    }
    // Exact lookup first; the normalized map then catches case and spacing differences such as
    // "Minecraft:Stone".
    Object found = Item.field_150901_e.func_82594_a(parts[0] + ":" + parts[1]);
    Item item =
        found instanceof Item
            ? (Item) found
            : normalized().get(normalize(parts[0] + ":" + parts[1]));
    return item == null ? null : new Object[] {item, meta};
  }

  /** The listing item language, translated in order: '-' (base32 digits, chestshop enchantments),
   *  '#' (enchantment list), '@name@lore', the item itself, then the extra column's NBT as
   *  Mojangson. An unescaped second '@' starts the lore; escaping makes it literal. */
  static Parsed parse(String itemColumn, String extra, CartConfig cfg) {
    Parsed out = new Parsed();
    String item = itemColumn == null ? "" : itemColumn.trim();
    // Everything after a '-' is taken as chestshop enchantments only if it is all base32 digits;
    // otherwise the '-' stays part of the item.
    int pound = item.indexOf('#');
    // A '-' tail is checked before '#', so a base32 tail after '-' wins even when a '#' is
    // present.
    int dash = item.indexOf('-');
    int[][] enchants = null;
    int cut = -1;
    if (dash >= 0) {
      String s = item.substring(dash + 1);
      if (BASE32.matcher(s).matches()) {
        try {
          enchants = chestshop(s);
        } catch (NumberFormatException e) {
          out.problem = "cart-get.bad-item";
          out.problemArg = item;
          return out; // too large for a long: no item to give
        }
        cut = dash;
      }
    }
    if (enchants == null && pound >= 0) {
      enchants = pound(item.substring(pound + 1));
      if (enchants == null) {
        out.problem = "cart-get.bad-item";
        out.problemArg = item;
        return out; // malformed and not chestshop: no item to give
      }
      cut = pound;
    }
    String mainAndName = cut < 0 ? item : item.substring(0, cut);
    // Limit 2 keeps later '@' in the name part for nameEnd to split.
    String[] parts = mainAndName.split("@", 2);
    String main = parts[0];
    String name = null;
    String lore = null;
    if (parts.length > 1) {
      String s = parts[1];
      int split = nameEnd(s);
      // With no unescaped second '@', the whole rest is the name and there is no lore.
      name = deescape(split >= 0 ? s.substring(0, split) : s);
      lore = split >= 0 ? deescape(s.substring(split + 1)) : null;
    }
    StringBuilder how = new StringBuilder();
    Object[] r = resolve(main, cfg, how);
    if (r == null) {
      out.problem = "cart-get.bad-item";
      out.problemArg = main;
      return out;
    }
    out.how = how.toString();
    // Count 1: this is a prototype, not a stack to hand out.
    ItemStack stack = new ItemStack((Item) r[0], 1, (Integer) r[1]);
    if (extra != null && !extra.trim().isEmpty()) {
      NBTBase tag;
      try {
        tag = Mojangson.parse(extra);
      } catch (Mojangson.Bad e) {
        tag = null;
      }
      if (!(tag instanceof NBTTagCompound)) {
        // A bare run of letters, digits and _.- that is not NBT is stored as a string under
        // cfg.bareNbtKey, when that key is set.
        String word = extra.trim();
        // An empty bareNbtKey turns the bare-word form off.
        if (cfg.bareNbtKey.isEmpty() || !word.matches("[\\p{L}\\p{N}_.\\-]+")) {
          out.problem = "cart-get.bad-nbt";
          return out;
        }
        NBTTagCompound wrapped = new NBTTagCompound();
        wrapped.func_74778_a(cfg.bareNbtKey, word);
        tag = wrapped;
        out.how = out.how + " + bare word";
      }
      // The extra NBT is set first, so enchantments and display written after it take precedence
      // over the same keys.
      stack.func_77982_d((NBTTagCompound) tag);
    }
    if (enchants != null) {
      for (int[] e : enchants) {
        // The id must index a registered enchantment; the level is not checked.
        if (e[0] < 0
            || e[0] >= Enchantment.field_77331_b.length
            || Enchantment.field_77331_b[e[0]] == null) {
          out.problem = "cart-get.bad-ench";
          out.problemArg = String.valueOf(e[0]);
          return out;
        }
        addUnsafeEnchantment(stack, e[0], e[1]);
      }
    }
    if (name != null || lore != null) {
      if (!stack.func_77942_o()) stack.func_77982_d(new NBTTagCompound());
      NBTTagCompound display = stack.func_77978_p().func_74775_l("display");
      if (name != null) display.func_74778_a("Name", name);
      if (lore != null) {
        NBTTagList loreList = new NBTTagList();
        // Limit -1 keeps trailing empty lines: "a\n" gives two lore lines.
        for (String line : lore.split("\n", -1))
          loreList.func_74742_a(new NBTTagString(line));
        display.func_74782_a("Lore", loreList);
      }
      // Stored again because the display compound may be newly made rather than already held by
      // the tag.
      stack.func_77978_p().func_74782_a("display", display);
    }
    out.proto = stack;
    return out;
  }

  /** Adds an enchantment to the stack's 'ench' list, id and level as shorts, with no level
   *  limit; an enchantment already present gets the new level. */
  private static void addUnsafeEnchantment(ItemStack stack, int id, int level) {
    if (!stack.func_77942_o()) stack.func_77982_d(new NBTTagCompound());
    NBTTagCompound tag = stack.func_77978_p();
    // Type 10 is NBT compound, so only a list of compounds is returned.
    NBTTagList list = tag.func_150295_c("ench", 10);
    for (int i = 0; i < list.func_74745_c(); i++) {
      NBTTagCompound e = list.func_150305_b(i);
      if (e.func_74765_d("id") == id) { // stored level replaced
        e.func_74777_a("lvl", (short) level);
        tag.func_74782_a("ench", list);
        return;
      }
    }
    NBTTagCompound e = new NBTTagCompound();
    e.func_74777_a("id", (short) id);
    e.func_74777_a("lvl", (short) level);
    list.func_74742_a(e);
    tag.func_74782_a("ench", list);
  }

  private static int[][] pound(String s) {
    // "0:1#16:5" gives {0,1},{16,5}. An empty or malformed segment makes the whole list null.
    String[] parts = s.split("#");
    int[][] out = new int[parts.length][];
    try {
      for (int i = 0; i < parts.length; i++) {
        String[] pair = parts[i].split(":");
        if (pair.length != 2) return null;
        out[i] = new int[] {Integer.parseInt(pair[0]), Integer.parseInt(pair[1])};
      }
    } catch (NumberFormatException e) {
      return null;
    }
    return out;
  }

  /** Decodes the chestshop tail: the base32 number's decimal digits, left-padded with zeros to
   *  whole triples, each a two-digit enchantment id followed by a one-digit level. */
  private static int[][] chestshop(String s) {
    // Example: "116h" is 34001, padded to "034001", giving enchantment 3 at level 4 and
    // enchantment 0 at level 1.
    StringBuilder digits = new StringBuilder(Long.toString(Long.parseLong(s, 32)));
    while (digits.length() % 3 != 0) digits.insert(0, '0');
    int[][] out = new int[digits.length() / 3][];
    for (int i = 0; i < out.length; i++) {
      String one = digits.substring(i * 3, i * 3 + 3);
      out[i] = new int[] {Integer.parseInt(one.substring(0, 2)), Integer.parseInt(one.substring(2))};
    }
    return out;
  }

  /** Offset of the '@' ending the name, treating '\' as an escape; -1 if none. */
  private static int nameEnd(String s) {
    boolean escaped = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '@') {
        if (!escaped) return i;
        escaped = false;
      } else if (c == '\\') {
        escaped = !escaped;
      }
    }
    return -1;
  }

  private static String deescape(String s) {
    // Doubled backslashes are undone first, so "\\@" becomes "\@" rather than "@".
    return s.replace("\\\\", "\\").replace("\\@", "@");
  }

  /** True when parse would take this text for the start of enchantments: a '#', or a '-' with
   *  only base32 digits after it. */
  private static boolean cutsColumn(String s) {
    int dash = s.indexOf('-');
    return s.indexOf('#') >= 0 || dash >= 0 && BASE32.matcher(s.substring(dash + 1)).matches();
  }

  private static String escape(String s) {
    // Backslashes are escaped first, so the ones added before '@' are not doubled.
    return s.replace("\\", "\\\\").replace("@", "\\@");
  }

  /** An item back to the main part of a listing item column in the given format; null when that
   *  format cannot name it. */
  static String materialName(Item item, int meta, String format) {
    int id = Item.func_150891_b(item);
    if (format.equals("registry")) {
      String regName = Item.field_150901_e.func_148750_c(item);
      return regName == null ? null : regName + ":" + meta;
    }
    String base;
    if (format.equals("numeric")) {
      base = String.valueOf(id);
    } else { // bukkit
      base = Hooks.materialName(id);
      // A modded item's registry name with ':' turned into '_' is preferred over the Bukkit
      // material name, as long as it normalizes to that same name.
      String reg = Item.field_150901_e.func_148750_c(item);
      if (base != null
          && reg != null
          && !reg.startsWith("minecraft:")) {
        String site = reg.replace(':', '_');
        // The registry form is used only if it normalizes to the Bukkit name, so reading it back
        // finds the same item.
        if (site.matches("[A-Za-z0-9_]+") && normalize(site).equals(base)) base = site;
      }
      if (base == null) {
        String regName = Item.field_150901_e.func_148750_c(item);
        if (regName == null) return null;
        // No Bukkit material: vanilla items by raw id, modded ones by registry name.
        base = regName.startsWith("minecraft:") ? String.valueOf(id) : regName.replace(':', '_');
      }
    }
    // Meta 0 is left off, and every reader defaults it to 0.
    return meta == 0 ? base : base + ":" + meta;
  }

  /** A prototype back to item column and NBT column; null when the format cannot name the item. */
  static String[] encodeStack(ItemStack stack, String format) {
    String main = materialName(stack.func_77973_b(), stack.func_77960_j(), format);
    if (main == null) return null;
    StringBuilder item = new StringBuilder(main);
    NBTTagCompound tag = stack.func_77978_p();
    // NBT type 10 is compound, 8 string, 9 list.
    if (tag != null && tag.func_150297_b("display", 10)) {
      NBTTagCompound display = tag.func_74775_l("display");
      boolean hasName = display.func_150297_b("Name", 8);
      boolean hasLore = display.func_150297_b("Lore", 9);
      // Lore is written only after a name, since parse takes the first '@' field as the name.
      // Text that parse would cut is left to the NBT column, which keeps the display compound.
      if (hasName && !cutsColumn(display.func_74779_i("Name"))) {
        item.append('@').append(escape(display.func_74779_i("Name")));
        if (hasLore) {
          // Lore lines are escaped and joined with newlines.
          NBTTagList loreList = display.func_150295_c("Lore", 8);
          StringBuilder lore = new StringBuilder();
          for (int i = 0; i < loreList.func_74745_c(); i++)
            lore.append(i == 0 ? "" : "\n").append(escape(loreList.func_150307_f(i)));
          if (!cutsColumn(lore.toString())) item.append('@').append(lore);
        }
      }
    }
    // Enchantments also stay in the NBT column; reading the '#' list then writes the same ids at
    // the same levels.
    NBTTagList ench = stack.func_77986_q();
    if (ench != null && ench.func_74745_c() > 0) {
      // Enchantments written as the '#id:level' list that parse reads back.
      for (int i = 0; i < ench.func_74745_c(); i++) {
        NBTTagCompound e = ench.func_150305_b(i);
        item.append('#').append(e.func_74765_d("id")).append(':').append(e.func_74765_d("lvl"));
      }
    }
    // An empty tag gives no NBT column.
    String extra = tag == null || tag.func_82582_d() ? null : Mojangson.encode(tag);
    return new String[] {item.toString(), extra};
  }

  /** Why the plugin would not read this item column the way it is meant, or null when it would. */
  static String pluginReads(String itemColumn) {
    String main = itemColumn;
    int cut = main.indexOf('-');
    // Unlike parse, which keeps such a '-' in the item, this flags it.
    if (cut >= 0 && !BASE32.matcher(main.substring(cut + 1)).matches())
      return "'-' in the item: the plugin takes it for chestshop enchantments";
    if (cut < 0) cut = main.indexOf('#');
    if (cut >= 0) main = main.substring(0, cut);
    main = main.split("@", 2)[0];
    String[] parts = main.split(":", 2);
    if (parts.length > 1) {
      try {
        Short.parseShort(parts[1]);
      } catch (NumberFormatException e) {
        return "modid:name is not a Bukkit material for the plugin";
      }
    }
    // Material names are checked only when Bukkit is present.
    if (Hooks.bukkit() && Hooks.matchMaterial(parts[0]) < 0)
      return "no Bukkit material " + parts[0];
    return null;
  }
}
