// Stand-in for Bukkit's ConversationContext: whom a conversation is with.
package org.bukkit.conversations;

public class ConversationContext {
    private final Conversable forWhom;

    /**
     * Takes no plugin or session data, unlike Bukkit's.
     */
    public ConversationContext(Conversable forWhom) {
        this.forWhom = forWhom;
    }

    public Conversable getForWhom() { return forWhom; }
}
