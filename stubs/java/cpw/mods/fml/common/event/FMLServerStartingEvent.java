// Stand-in for FML's FMLServerStartingEvent: commands registered here go to the server's command manager.
package cpw.mods.fml.common.event;

import net.minecraft.command.ICommand;
import net.minecraft.server.MinecraftServer;

public class FMLServerStartingEvent extends FMLEvent {
    private final MinecraftServer server;

    public FMLServerStartingEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public ICommand registerServerCommand(ICommand command) {
        return server.func_71187_D().func_71560_a(command);
    }
}
