package su.fm.finekits.client;

import cpw.mods.fml.common.registry.GameData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * Один набор в том виде, в котором его умеет показать клиент: описание,
 * значок, предметы и момент, когда набор снова станет доступен.
 * <p>
 * Срок приходит остатком в секундах и отсчитывается от момента приема.
 */
final class KitView {

	final String id;

	final String title;

	final List<String> description = new ArrayList<String>();

	/**
	 * Период набора.
	 */
	final long cooldown;

	/**
	 * Момент, когда набор снова доступен, в миллисекундах клиента; 0 — уже доступен.
	 */
	final long readyAt;

	/**
	 * Когда игрок набор забирал в прошлый раз.
	 */
	final long lastTaken;

	/**
	 * Может ли этот игрок взять набор, по мнению сервера.
	 */
	final boolean access;

	final List<ItemStack> items = new ArrayList<ItemStack>();

	/**
	 * Значок перед названием: стак из описания значка или,
	 * на худой конец, первый предмет набора.
	 */
	final ItemStack icon;

	/**
	 * Имя файла значка, если значок задан как "file:имя".
	 */
	final String iconFile;

	KitView(String id, String title, String description, String icon, long cooldown, long remaining, long lastTaken,
			boolean access, NBTTagCompound items, long received) {
		this.id = id;
		this.title = title;
		// An empty description gives no lines rather than one empty line, since "".split gives one
		// empty element.
		if (!description.isEmpty())
			for (String line : description.split("\n"))
				this.description.add(line);
		this.cooldown = cooldown;
		// The remaining seconds are moved onto the client clock at receipt. For example, received
		// 10000 and remaining 30 give 40000. Zero or negative means ready now.
		this.readyAt = remaining > 0 ? received + remaining * 1000L : 0;
		this.lastTaken = lastTaken;
		this.access = access;

		// A missing tag gives no items. Only compound entries (type 10) are read.
		NBTTagList list = items == null ? new NBTTagList() : items.func_150295_c("items", 10);
		for (int i = 0; i < list.func_74745_c(); i++) {
			ItemStack stack = ItemStack.func_77949_a(list.func_150305_b(i));
			// Entries whose item does not resolve are dropped, so items holds only real stacks.
			if (stack != null && stack.func_77973_b() != null)
				this.items.add(stack);
		}

		// A "file:" icon skips the item lookup, so the item icon falls back to the first item.
		this.iconFile = icon != null && icon.startsWith("file:") ? icon.substring(5).trim() : null;
		ItemStack parsed = iconFile != null ? null : parseIcon(icon);
		this.icon = parsed != null ? parsed : (this.items.isEmpty() ? null : this.items.get(0));
	}

	/**
	 * Понимает "minecraft:diamond" и "minecraft:wool:14" — имя предмета
	 * и, через последнее двоеточие, урон.
	 */
	private static ItemStack parseIcon(String spec) {
		if (spec == null || spec.isEmpty())
			return null;

		String name = spec;
		int meta = 0;
		int last = spec.lastIndexOf(':');
		// A damage value is taken only with two or more colons. "minecraft:wool:14" gives the name
		// "minecraft:wool" and damage 14, while "minecraft:diamond" stays whole.
		if (last > 0 && spec.indexOf(':') != last)
			try {
				meta = Integer.parseInt(spec.substring(last + 1));
				name = spec.substring(0, last);
			} catch (NumberFormatException e) {
				// хвост не число — вся строка считается именем
			}

		Item item = (Item) GameData.getItemRegistry().func_82594_a(name);
		return item == null ? null : new ItemStack(item, 1, meta);
	}

	long secondsLeft(long now) {
		// Rounds up, so 1500 ms left shows as 2 seconds, and 0 appears only when the moment has
		// passed.
		return readyAt <= now ? 0 : (readyAt - now + 999L) / 1000L;
	}

	boolean ready(long now) {
		return access && secondsLeft(now) == 0;
	}

	int itemCount() {
		int count = 0;
		for (ItemStack stack : items)
			count += stack.field_77994_a;
		return count;
	}
}
