// Stand-in for Plasmo Voice's ClientState: the voice connection, there while the player is in a world.
package su.plo.voice.platform.forge.client;

import net.minecraft.client.Minecraft;

import su.plo.voice.platform.forge.client.connection.ClientConnectionState;

public class ClientState {
    private static final ClientState INSTANCE = new ClientState();
    private final ClientConnectionState connection = new ClientConnectionState();

    public static ClientState getInstance() {
        return INSTANCE;
    }

    public ClientConnectionState getConnection() {
        // A single connection object stands for every session and is returned exactly while a
        // client player exists.
        return Minecraft.func_71410_x().field_71439_g == null ? null : connection;
    }
}
