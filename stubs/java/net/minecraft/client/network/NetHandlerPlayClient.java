// Stand-in for Minecraft's NetHandlerPlayClient: the client's connection while logged in.
package net.minecraft.client.network;

public class NetHandlerPlayClient {
}
