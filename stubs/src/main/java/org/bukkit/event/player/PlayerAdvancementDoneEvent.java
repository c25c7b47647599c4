/* Stand-in for Paper's advancement done event (stubs/). */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerAdvancementDoneEvent extends Event {

    private final Player player;
    private final Advancement advancement;
    private final Component message;

    public PlayerAdvancementDoneEvent(Player player, Advancement advancement, Component message) {
        this.player = player;
        this.advancement = advancement;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public Advancement getAdvancement() {
        return advancement;
    }

    /**
     * Paper lets handlers replace this message; this stub offers no setter.
     */
    public Component message() {
        return message;
    }
}
