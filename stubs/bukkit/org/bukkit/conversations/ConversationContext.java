// Stand-in for Bukkit's ConversationContext: whom a conversation is with and for which plugin.
package org.bukkit.conversations;

import org.bukkit.plugin.Plugin;

public class ConversationContext {
    private final Plugin plugin;
    private final Conversable forWhom;

    public ConversationContext(Plugin plugin, Conversable forWhom) {
        this.plugin = plugin;
        this.forWhom = forWhom;
    }

    public Plugin getPlugin() { return plugin; }

    public Conversable getForWhom() { return forWhom; }
}
