// Stand-in for Bukkit's PlayerLoginEvent: a player is being let in (fired when the Bukkit side first meets him).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerLoginEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();

    /**
     * No result or disallow, unlike Bukkit's event.
     */
    public PlayerLoginEvent(Player player) {
        super(player);
    }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
