// Stand-in for Personalize's server part: models, players' data, what it sends, wearing, buying (Vault) and owning by Permission.
package com.denr01.personalize.server;

import com.denr01.personalize.common.ModelData;
import com.denr01.personalize.network.packets.Packet;
import com.denr01.personalize.network.packets.PacketBought;
import com.denr01.personalize.network.packets.PacketModelSet;
import com.denr01.personalize.network.packets.PacketWearings;
import com.denr01.personalize.server.network.PluginNetworkManager;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.network.FMLEventChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Personalize {
    public static final Logger LOG = LogManager.getLogger("Personalize");
    private static Personalize instance;
    /** The "Personalize" channel of both sides. */
    public static FMLEventChannel channel;
    public ModelManager modelManager;
    private final PluginNetworkManager network = new PluginNetworkManager();

    public static Personalize get() { return instance; }

    /** At the start of the server: the models are read, the network and the logins served. */
    public static void start(File folder) {
        instance = new Personalize();
        instance.modelManager = new ModelManager(folder);
        instance.modelManager.LoadModels();
        channel.register(instance.network);
        FMLCommonHandler.instance().bus().register(instance);
    }

    public static void stop() {
        if (instance == null) return;
        channel.unregister(instance.network);
        FMLCommonHandler.instance().bus().unregister(instance);
        instance = null;
    }

    private static ArrayList<EntityPlayerMP> players() {
        ArrayList<EntityPlayerMP> out = new ArrayList<EntityPlayerMP>();
        for (Object o : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b) out.add((EntityPlayerMP) o);
        return out;
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        EntityPlayerMP p = (EntityPlayerMP) event.player;
        SendModelList(p);
        SendBought(p);
        SendWearings(modelManager.GetPlayerData(p), p);
        for (EntityPlayerMP q : players())
            if (q != p) network.SendToPlayer(p, wearings(modelManager.GetPlayerData(q), q));
    }

    /** Bought, or owned by the model's Permission. */
    public boolean isBoughtBy(EntityPlayerMP player, ModelData data) {
        if (modelManager.GetPlayerData(player).Bought.contains(data.ID)) return true;
        return data.Permission != null && !data.Permission.trim().isEmpty() && hasPermission(player, data.Permission.trim());
    }

    private static boolean hasPermission(EntityPlayerMP player, String node) {
        try {
            Object p = Class.forName("org.bukkit.Bukkit").getMethod("getPlayerExact", String.class).invoke(null, player.func_70005_c_());
            return p != null && (Boolean) p.getClass().getMethod("hasPermission", String.class).invoke(p, node);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return false;
        }
    }

    public void SendBought(EntityPlayerMP player) {
        PacketBought packet = new PacketBought();
        packet.Bought = new HashSet<String>();
        for (ModelData d : new ArrayList<ModelData>(modelManager.GetModels()))
            if (isBoughtBy(player, d)) packet.Bought.add(d.ID);
        network.SendToPlayer(player, packet);
    }

    private static Packet wearings(PlayerModelData data, EntityPlayerMP player) {
        PacketWearings packet = new PacketWearings();
        packet.Player = player.getDisplayName();
        packet.Wearing = new HashSet<String>(data.Wearing);
        return packet;
    }

    /** What the player wears, to every player. */
    public void SendWearings(PlayerModelData data, EntityPlayerMP player) {
        Packet packet = wearings(data, player);
        for (EntityPlayerMP q : players()) network.SendToPlayer(q, packet);
    }

    public void SendModelList(EntityPlayerMP player) {
        PacketModelSet packet = new PacketModelSet();
        packet.ModelSet = modelManager.GetModels();
        network.SendToPlayer(player, packet);
    }

    /** Puts an owned model on, in place of the one worn in its section, or takes it off. */
    public void putOn(EntityPlayerMP player, String id) {
        ModelData d = modelManager.GetModelData(id);
        if (d == null || !isBoughtBy(player, d)) return;
        PlayerModelData data = modelManager.GetPlayerData(player);
        if (!data.Wearing.remove(id)) {
            for (Iterator<String> it = data.Wearing.iterator(); it.hasNext();) {
                ModelData w = modelManager.GetModelData(it.next());
                if (w == null || w.Type.equals(d.Type)) it.remove();
            }
            data.Wearing.add(id);
        }
        modelManager.UpdatePlayerData(data, player);
        SendWearings(data, player);
    }

    /** Buys a model at its Price in Vault money; the answer comes in chat. */
    public void buy(EntityPlayerMP player, String id) {
        ModelData d = modelManager.GetModelData(id);
        String name = player.func_70005_c_();
        if (d == null || d.Price < 0) {
            say(player, "This model is not for sale.");
            return;
        }
        if (isBoughtBy(player, d)) {
            say(player, "You already have this model.");
            return;
        }
        if (d.Price > 0) {
            try {
                Class<?> economy = Class.forName("net.milkbowl.vault.economy.Economy");
                Object servicesManager = Class.forName("org.bukkit.Bukkit").getMethod("getServicesManager").invoke(null);
                Object reg = servicesManager.getClass().getMethod("getRegistration", Class.class).invoke(servicesManager, economy);
                Object provider = reg == null ? null : reg.getClass().getMethod("getProvider").invoke(reg);
                if (provider == null) {
                    say(player, "No economy on this server.");
                    return;
                }
                if ((Double) economy.getMethod("getBalance", String.class).invoke(provider, name) < d.Price) {
                    say(player, "Not enough money: the model costs " + d.Price + ".");
                    return;
                }
                Object r = economy.getMethod("withdrawPlayer", String.class, double.class).invoke(provider, name, (double) d.Price);
                if (!(Boolean) r.getClass().getMethod("transactionSuccess").invoke(r)) {
                    say(player, "The payment failed.");
                    return;
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                say(player, "No economy on this server.");
                return;
            }
        }
        PlayerModelData data = modelManager.GetPlayerData(player);
        data.Bought.add(d.ID);
        modelManager.UpdatePlayerData(data, player);
        SendBought(player);
        say(player, "Bought: " + d.Name + ".");
    }

    private static void say(EntityPlayerMP player, String text) { player.func_145747_a(new ChatComponentText(text)); }
}
