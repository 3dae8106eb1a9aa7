// Stand-in for Bukkit's PlayerCommandPreprocessEvent: a player typed a command line (with its slash), before
// any command runs; cancelling it stops the command.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    /**
     * Nothing sets it, so isCancelled is always false; Bukkit's event has setCancelled.
     */
    private boolean cancel;
    private String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public boolean isCancelled() { return cancel; }

    public String getMessage() { return message; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
