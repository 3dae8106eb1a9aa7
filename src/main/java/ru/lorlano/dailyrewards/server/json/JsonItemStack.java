/*
 * Gson adapter that writes an item stack as a JSON object holding id, count, damage and an
 * optional nbt string, and reads it back. TYPE is the type to register the adapter under. The nbt
 * member is handled by whatever adapter is registered for NBTBase.
 */
package ru.lorlano.dailyrewards.server.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;

public class JsonItemStack implements JsonSerializer<ItemStack>, JsonDeserializer<ItemStack> {

    public static final Type TYPE = new TypeToken<ItemStack>() {
    }.getType();

    @Override
    public ItemStack deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        // The item is found by its registry name; an unknown name gives null, as a stack of a
        // removed item.
        Item item = Item.field_150901_e.func_82594_a(object.get("id").getAsString());
        if (item == null) {
            return null;
        }
        // Only id is required: an object holding just {"id": X} gives a stack of 1 with damage 0.
        int count = object.has("count") ? object.get("count").getAsInt() : 1;
        int damage = object.has("damage") ? object.get("damage").getAsInt() : 0;
        ItemStack itemStack = new ItemStack(item, count, damage);
        if (object.has("nbt")) {
            // The tag is parsed through the JsonNBT adapter.
            itemStack.field_77990_d = context.deserialize(object.get("nbt"), NBTBase.class);
        }
        return itemStack;
    }

    @Override
    public JsonElement serialize(ItemStack src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("id", Item.field_150901_e.func_148750_c(src.func_77973_b()));
        object.addProperty("count", src.field_77994_a);
        object.addProperty("damage", src.func_77960_j());
        // A stack without a tag gets no nbt member, and deserialize then leaves the tag unset.
        if (src.field_77990_d != null) {
            object.add("nbt", context.serialize(src.field_77990_d, NBTBase.class));
        }
        return object;
    }

}
