// Stand-in for the NBTKits plugin: its kits in plugins/kits, its /kit command among the server's commands and
// its mod id "nbtkits", as the mods of a hybrid server see it.
package com.gamerforea.nbtkits;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.ModContainer;
import java.io.File;
import net.minecraft.server.MinecraftServer;
import org.bukkit.plugin.java.JavaPlugin;

public class NBTKits extends JavaPlugin {
    public NBTKits() {
        super("NBTKits", "1.0");
    }

    @Override
    public void onEnable() {
        Loader.instance().add(new ModContainer("nbtkits", getName(), getDescription().getVersion(), this));
        MinecraftServer.func_71276_C().func_71187_D().func_71560_a(new CommandKit(new File(getDataFolder().getParentFile(), "kits")));
    }
}
