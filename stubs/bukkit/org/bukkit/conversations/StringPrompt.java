// Stand-in for Bukkit's StringPrompt: a prompt that waits for any text.
package org.bukkit.conversations;

public abstract class StringPrompt implements Prompt {
    public boolean blocksForInput(ConversationContext context) {
        return true;
    }
}
