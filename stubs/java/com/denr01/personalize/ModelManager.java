// Stand-in for Personalize's client ModelManager: the server's models, what the player owns, what each player wears, the try-on.
package com.denr01.personalize;

import com.denr01.personalize.common.ModelData;
import com.denr01.personalize.common.PlayerWearingData;
import com.denr01.personalize.js.JSModelBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;

public class ModelManager {
    private static final ModelManager INSTANCE = new ModelManager();
    private final List<JSModelBase> models = new ArrayList<JSModelBase>();
    private Set<String> bought = new HashSet<String>();
    private final Map<String, PlayerWearingData> playerWearings = new HashMap<String, PlayerWearingData>();
    /** While not empty, the local player is drawn with these instead of what he wears. */
    private final Set<String> tryingOn = new HashSet<String>();

    public static ModelManager get() { return INSTANCE; }

    public Collection<JSModelBase> getModels() { return models; }

    public boolean isBought(String id) { return bought.contains(id); }

    public boolean isWearing(Entity entity, String id) {
        if (!(entity instanceof EntityPlayer)) return false;
        PlayerWearingData w = playerWearings.get(((EntityPlayer) entity).getDisplayName());
        return w != null && w.Wearing.contains(id);
    }

    public void TryOn(ModelData data) { tryingOn.add(data.ID); }

    public void StopTryingOn() { tryingOn.clear(); }

    /** The server's list of models. */
    public void setModels(Collection<ModelData> list) {
        synchronized (models) {
            models.clear();
            if (list != null) for (ModelData d : list) models.add(new JSModelBase(d));
        }
    }

    public void setBought(Set<String> ids) { bought = ids == null ? new HashSet<String>() : new HashSet<String>(ids); }

    public void setWearing(String player, Set<String> ids) {
        PlayerWearingData w = new PlayerWearingData();
        if (ids != null) w.Wearing.addAll(ids);
        playerWearings.put(player, w);
    }
}
