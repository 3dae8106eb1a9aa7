/*
 * Helpers for item stacks in chat and NBT. getHoverAndItem builds a gold chat line naming a stack,
 * with a hover tooltip that shows the item; Waiters.give sends it. setStackDisplayNameAndLore
 * writes a custom name and lore lines into the stack's display tag.
 */
package ru.lorlano.dailyrewards.server.util;

import java.util.List;

import net.minecraft.event.HoverEvent;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.StatCollector;

public class ItemStackUtils {

	/*
	 * Сообщение в чат с названием предмета и подсказкой при наведении
	 */

	public static IChatComponent getHoverAndItem(ItemStack item) {
		String shown = item.func_82833_r();
	    String key = null;
	    try {
	      // A translation key is tried only on this branch; otherwise key stays null and the shown
	      // name is printed as plain text.
	      if (!item.func_82837_s()) {
	    	  //we need to check for validity of this link.. E.g. an item can be Eggs custom name, but a player could have a book titled the same thing.
	        String k = item.func_77973_b().func_77657_g(item) + ".name";
	        // The key is used only when it exists and its translated text, trimmed, equals the
	        // shown name exactly. A different shown name falls back to plain text.
	        if (StatCollector.func_94522_b(k) && StatCollector.func_74838_a(k).trim().equals(shown))
	          key = k;
	      }
	    }
	    catch (RuntimeException|LinkageError e){
	      // Any runtime error or linkage error while resolving the key falls back to the
	      // plain-text name instead of failing the message.
	      key = null;
	    }
	    
	    IChatComponent name;
        if (key != null) {
          // Sends the key rather than fixed text, so each client renders the item name in its own
          // language inside the dailyrewards.chat.item pattern.
          name = new ChatComponentTranslation("dailyrewards.chat.item", new Object[]{ new ChatComponentTranslation(key, new Object[0]) });
        }
        else {
          name = new ChatComponentText("[" + shown + "]");
        }
        // Both the translated and the bracketed name are coloured gold.
        name.func_150256_b().func_150238_a(EnumChatFormatting.GOLD);
        if (item.func_77973_b() != null) {
          NBTTagCompound nbttagcompound = new NBTTagCompound();
          item.func_77955_b(nbttagcompound);
          // The hover tooltip carries the whole stack written out as an NBT string.
          name.func_150256_b().func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_ITEM, new ChatComponentText(nbttagcompound.toString())));
        }
        IChatComponent message = new ChatComponentText("").func_150257_a(name);
        // The count suffix appears only above one; a stack of 16 adds " x16", and a single item
        // adds nothing.
        if (item.field_77994_a > 1) {
          IChatComponent count = new ChatComponentText(" x" + item.field_77994_a);
          count.func_150256_b().func_150238_a(EnumChatFormatting.GOLD);
          message.func_150257_a(count);
        }
        return message;
      }
	
	//имя и описание предмета через NBT тег "display"
	
	public static void setStackDisplayNameAndLore(ItemStack item, String name, List<String> desc) {
		 if (item.field_77990_d == null) {
		      item.field_77990_d = item.func_77955_b(new NBTTagCompound());
		    }
		    // Type 10 is the NBT compound tag, so the display compound is created when it is
		    // missing or not a compound.
		    if (!item.field_77990_d.func_150297_b("display", 10)) {
		      item.field_77990_d.func_74782_a("display", new NBTTagCompound());
		    }
		    // Lore lines keep the order of desc. Both Name and Lore overwrite any earlier values.
		    NBTTagList nbtList = new NBTTagList();
		    for (String line : desc) {
		      nbtList.func_74742_a(new NBTTagString(line));
		    }
		    item.field_77990_d.func_74775_l("display").func_74778_a("Name", name);
		    item.field_77990_d.func_74775_l("display").func_74782_a("Lore", nbtList);
	}
}
