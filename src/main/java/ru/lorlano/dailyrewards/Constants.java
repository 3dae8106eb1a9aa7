/*
 * Holds the two shared Gson instances and the mod's id, name and version strings. Both Gson
 * instances write pretty-printed JSON without HTML escaping. They read and write only @Expose
 * fields and use custom adapters for ItemStack and NBTBase, and for their subclasses too.
 */
package ru.lorlano.dailyrewards;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;

import ru.lorlano.dailyrewards.server.json.JsonItemStack;
import ru.lorlano.dailyrewards.server.json.JsonNBT;
import ru.lorlano.dailyrewards.server.json.JsonRandomItem;
import ru.lorlano.dailyrewards.server.logic.object.RandomItem;

public class Constants {

    /**
     * Used for reward data; only this instance can turn RandomItem values to and from JSON.
     */
    public static final Gson GSON_REWARDS = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeHierarchyAdapter(RandomItem.class, new JsonRandomItem())
            .registerTypeHierarchyAdapter(ItemStack.class, new JsonItemStack())
            .registerTypeHierarchyAdapter(NBTBase.class, new JsonNBT())
            .create();
    /**
     * Used for player data; it has no RandomItem adapter, so random items stay out of this format.
     */
    public static final Gson GSON_PlAYERS = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeHierarchyAdapter(ItemStack.class, new JsonItemStack())
            .registerTypeHierarchyAdapter(NBTBase.class, new JsonNBT())
            .create();
    public static final String MODID = "dailyrewards";
    public static final String NAME = "Daily Rewards";
    public static final String VERSION = "1.42b";

}
