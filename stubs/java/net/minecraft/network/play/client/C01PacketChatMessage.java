// Stand-in for Minecraft's C01PacketChatMessage: a chat line or command from the client.
package net.minecraft.network.play.client;

public class C01PacketChatMessage {
    private String field_149440_a;

    public C01PacketChatMessage() {
    }

    public C01PacketChatMessage(String message) {
        field_149440_a = message.length() > 100 ? message.substring(0, 100) : message;
    }

    public String func_149439_c() { return field_149440_a; }
}
