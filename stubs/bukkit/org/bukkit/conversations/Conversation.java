// Stand-in for Bukkit's Conversation: prompts shown to a player one after another, each taking his next typed
// line (echoed back to him) until a prompt leads nowhere.
package org.bukkit.conversations;

import org.bukkit.plugin.Plugin;

public class Conversation {
    private final Conversable forWhom;
    private final ConversationContext context;
    private Prompt current;

    public Conversation(Plugin plugin, Conversable forWhom, Prompt firstPrompt) {
        this.forWhom = forWhom;
        this.context = new ConversationContext(forWhom);
        this.current = firstPrompt;
    }

    /** Starts it with its player, who shows the first prompt. */
    public void begin() {
        if (current != null) forWhom.beginConversation(this);
    }

    /** Shows the current prompt; one that needs no input is passed at once; no prompt left ends it. */
    public void outputNextPrompt() {
        if (current == null) {
            abandon();
            return;
        }
        forWhom.sendRawMessage(current.getPromptText(context));
        if (!current.blocksForInput(context)) {
            current = current.acceptInput(context, null);
            outputNextPrompt();
        }
    }

    public void acceptInput(String input) {
        if (current == null) return;
        // The line is always echoed, with no prefix or escape check, unlike Bukkit, where local
        // echo can be turned off.
        forWhom.sendRawMessage(input);
        current = current.acceptInput(context, input);
        outputNextPrompt();
    }

    public void abandon() {
        current = null;
        forWhom.abandonConversation(this);
    }
}
