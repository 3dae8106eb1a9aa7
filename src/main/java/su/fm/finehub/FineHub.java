/*
 * Forge mod entry point that connects lifecycle events to the network, the client hub and the
 * dedicated-server hub, and turns messages from other mods into tab registrations. Pre-init
 * migrates directories, sets up networking and then runs client pre-init with the hub directory.
 * Init and post-init do work only on the client. The server hub starts only on a dedicated server.
 * The remote check records in ServerTabs whether the connected server lists this mod.
 */
package su.fm.finehub;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLInterModComms;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.network.NetworkCheckHandler;
import cpw.mods.fml.relauncher.Side;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import su.fm.finehub.api.FineHubApi;
import su.fm.finehub.client.ClientHub;
import su.fm.finehub.client.ServerTabs;
import su.fm.finehub.net.HubNet;
import su.fm.finehub.server.ServerHub;
import su.fm.finelib.FineDirs;

@Mod(modid = FineHub.MODID,
        name = "FineHub",
        version = Tags.VERSION,
        acceptedMinecraftVersions = "[1.7.10]",
        guiFactory = "su.fm.finehub.client.ConfigGuiFactory")
public class FineHub {

    /**
     * Besides naming the mod, this is the key checkRemote looks for in the remote's mod list.
     */
    public static final String MODID = "finehub";
    public static final Logger LOG = LogManager.getLogger("FineHub");

    // remote check: notes whether the connected server has this mod; never refuses the connection
    @NetworkCheckHandler
    public boolean checkRemote(Map<String, String> mods, Side remote) {
        // Only a check against a server updates the flag; a check of a client leaves it untouched.
        if (remote == Side.SERVER) ServerTabs.serverHasHub = mods.containsKey(MODID);
        return true;
    }

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        FineDirs.migrate();                                       // before any FineDirs.hub() read
        HubNet.init();
        if (event.getSide().isClient()) ClientHub.preInit(FineDirs.hub());
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        if (event.getSide().isClient()) ClientHub.init();
    }

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {
        if (event.getSide().isClient()) ClientHub.postInit();
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        if (server == null || !server.func_71262_S()) return;     // dedicated only
        ServerHub.start(event, FineDirs.hub());
    }

    // IMC — other mods register their screens here, e.g.
    //   FMLInterModComms.sendMessage("finehub", "register", nbt)
    // using the same keys as su.fm.finehub.api.FineHubApi.register
    @Mod.EventHandler
    public void imc(FMLInterModComms.IMCEvent event) {
        for (FMLInterModComms.IMCMessage m : event.getMessages()) {
            // Both "register" and "tab" keys are accepted; any other key or a non-NBT message is
            // skipped.
            if (!m.isNBTMessage() || !("register".equals(m.key) || "tab".equals(m.key))) continue;
            NBTTagCompound nbt = m.getNBTValue();
            // Each message gets its own map, so keys from one message never carry over to the
            // next.
            Map<String, Object> spec = new HashMap<String, Object>();
            String[] strs = {"id", "title", "icon", "open", "command", "tooltip", "edge"};
            for (String k : strs) if (nbt.func_74764_b(k)) spec.put(k, nbt.func_74779_i(k));
            // "owns" becomes a String array split on ";", so "a;b" gives {"a", "b"}.
            if (nbt.func_74764_b("owns")) spec.put("owns", nbt.func_74779_i("owns").split(";"));
            if (nbt.func_74764_b("order")) spec.put("order", nbt.func_74762_e("order"));
            if (nbt.func_74764_b("navKeys")) spec.put("navKeys", nbt.func_74767_n("navKeys"));
            // A sender "mymod" gives the source "imc:mymod".
            spec.put("source", "imc:" + m.getSender());
            // The boolean result is dropped, and off the client register returns false, so on a
            // server these messages add nothing.
            FineHubApi.register(spec);
        }
    }
}
