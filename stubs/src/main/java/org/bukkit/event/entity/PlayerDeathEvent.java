/* Stand-in for Paper's player death event (stubs/). */
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {

    private final Player player;
    private final Component deathMessage;

    public PlayerDeathEvent(Player player, Component deathMessage) {
        this.player = player;
        this.deathMessage = deathMessage;
    }

    public Player getEntity() {
        return player;
    }

    /**
     * Paper also lets handlers change this; this stub cannot.
     */
    public Component deathMessage() {
        return deathMessage;
    }
}
