/*
 * Gson adapter that stores an NBT tag as a single JSON string and reads it back with the text
 * parser. JsonItemStack relies on it for its nbt member.
 */
package ru.lorlano.dailyrewards.server.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTException;

/**
 * NBT is kept as its text form, the same one /give takes.
 */
public class JsonNBT implements JsonSerializer<NBTBase>, JsonDeserializer<NBTBase> {

    @Override
    public NBTBase deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            return JsonToNBT.func_150315_a(json.getAsString());
        } catch (NBTException e) {
            // A parse failure is rethrown as JsonSyntaxException, which is a JsonParseException,
            // so the Gson caller sees it as bad JSON.
            throw new JsonSyntaxException(e);
        }
    }

    @Override
    public JsonElement serialize(NBTBase src, Type typeOfSrc, JsonSerializationContext context) {
        // The tag is written as its toString text, so a round trip depends on the parser accepting
        // that text.
        return new JsonPrimitive(src.toString());
    }

}
