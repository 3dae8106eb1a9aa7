/*
 * Gson adapter that converts a RandomItem to and from an object with weight and item keys.
 * Serialization always writes both keys. Deserialization starts from a default of one stack of a
 * fixed item with weight 1 and overwrites only the keys present, so a missing key keeps its
 * default.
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

import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

import ru.lorlano.dailyrewards.server.logic.object.RandomItem;

public class JsonRandomItem implements JsonSerializer<RandomItem>, JsonDeserializer<RandomItem> {

    /**
     * Type token for RandomItem, for use when registering or looking up this adapter.
     */
    public static final Type TYPE = new TypeToken<RandomItem>() {
    }.getType();

    @Override
    public RandomItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        RandomItem rItem = new RandomItem(new ItemStack(Items.field_151032_g, 1), 1);
        if (object.has("weight")) {
            rItem.setWeight(object.get("weight").getAsInt());
        }
        if (object.has("item")) {
            // The item is parsed through the context with JsonItemStack.TYPE, so whichever adapter
            // the Gson instance has registered for that type does the parsing.
            rItem.setItemStack(context.deserialize(object.get("item"), JsonItemStack.TYPE));
        }
        return rItem;
    }

    @Override
    public JsonElement serialize(RandomItem src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("weight", src.getWeight());
        // The stack is serialized through the context, so the item format matches what deserialize
        // reads back through that same context.
        object.add("item", context.serialize(src.getItemStack()));
        return object;
    }

}
