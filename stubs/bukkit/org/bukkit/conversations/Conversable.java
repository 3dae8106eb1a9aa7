// Stand-in for Bukkit's Conversable: one who can be in a conversation (a player), taking its typed input.
package org.bukkit.conversations;

public interface Conversable {
    boolean isConversing();

    void acceptConversationInput(String input);

    /** True when the conversation began; false while another one is still going. */
    boolean beginConversation(Conversation conversation);

    void abandonConversation(Conversation conversation);

    void sendRawMessage(String message);
}
