// Stand-in for Personalize's PacketModelSet: the server's list of models.
package com.denr01.personalize.network.packets;

import com.denr01.personalize.ModelManager;
import com.denr01.personalize.common.ModelData;

import java.util.Collection;

public class PacketModelSet extends Packet {
    public Collection<ModelData> ModelSet;

    public void handleClient() { ModelManager.get().setModels(ModelSet); }
}
