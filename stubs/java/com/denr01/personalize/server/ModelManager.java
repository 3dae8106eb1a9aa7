// Stand-in for Personalize's server ModelManager: models from config/Personalization/models/<Type>/, players' data in .../players/.
package com.denr01.personalize.server;

import com.denr01.personalize.common.ModelData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;

public class ModelManager {
    private final File folder;
    private final List<ModelData> models = new ArrayList<ModelData>();
    private final Map<String, PlayerModelData> players = new HashMap<String, PlayerModelData>();

    public ModelManager(File folder) { this.folder = folder; }

    public void LoadModels() {
        List<ModelData> read = new ArrayList<ModelData>();
        File[] types = new File(folder, "models").listFiles(File::isDirectory);
        if (types != null) {
            Arrays.sort(types);
            for (File type : types) {
                File[] files = type.listFiles((d, n) -> n.endsWith(".json"));
                if (files == null) continue;
                Arrays.sort(files);
                for (File f : files) {
                    try {
                        JsonReader r = new JsonReader(new StringReader(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
                        r.setLenient(true);
                        ModelData d = new Gson().fromJson(r, ModelData.class);
                        if (d == null || d.ID == null) continue;
                        d.Type = type.getName();
                        read.add(d);
                    } catch (IOException | RuntimeException e) {
                        Personalize.LOG.error("Personalize: model file " + f + " not read: " + e);
                    }
                }
            }
        }
        synchronized (models) {
            models.clear();
            models.addAll(read);
        }
        Personalize.LOG.info("Personalize: " + read.size() + " models");
    }

    public Collection<ModelData> GetModels() { return models; }

    public ModelData GetModelData(String id) {
        synchronized (models) {
            for (ModelData d : models) if (d.ID.equals(id)) return d;
        }
        return null;
    }

    private File file(EntityPlayerMP player) { return new File(new File(folder, "players"), player.func_70005_c_() + ".json"); }

    public PlayerModelData GetPlayerData(EntityPlayerMP player) {
        PlayerModelData data = players.get(player.func_70005_c_());
        if (data != null) return data;
        File f = file(player);
        try {
            data = f.isFile() ? new Gson().fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), PlayerModelData.class) : null;
        } catch (IOException e) {
            throw new RuntimeException("Personalize: " + f + " not read", e);
        }
        if (data == null) data = new PlayerModelData();
        players.put(player.func_70005_c_(), data);
        return data;
    }

    public void UpdatePlayerData(PlayerModelData data, EntityPlayerMP player) {
        players.put(player.func_70005_c_(), data);
        File f = file(player);
        f.getParentFile().mkdirs();
        try {
            Files.write(f.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(data).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("Personalize: " + f + " not written", e);
        }
    }
}
