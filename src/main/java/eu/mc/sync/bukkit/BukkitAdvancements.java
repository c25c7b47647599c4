/* Whether an advancement is announced, and shown in game. */
package eu.mc.sync.bukkit;

import io.papermc.paper.advancement.AdvancementDisplay;

import org.bukkit.GameRule;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;

public final class BukkitAdvancements {

    private BukkitAdvancements() {
    }

    /** The advancement has a display that announces it to chat. */
    public static boolean announced(Advancement advancement) {
        AdvancementDisplay display = advancement.getDisplay();
        return display != null && display.doesAnnounceToChat();
    }

    /** The event has a message and the player's world does not hide advancements. */
    public static boolean shownInGame(PlayerAdvancementDoneEvent event, Player player) {
        return event.message() != null
                && !Boolean.FALSE.equals(player.getWorld().getGameRuleValue(GameRule.ANNOUNCE_ADVANCEMENTS));
    }
}
