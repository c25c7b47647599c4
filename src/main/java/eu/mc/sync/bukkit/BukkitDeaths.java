/* Whether a death is shown in game, and its cause. */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.model.player.PlayerDeathEvent.Cause;

import org.bukkit.GameRule;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;

public final class BukkitDeaths {

    private BukkitDeaths() {
    }

    /** The text is not blank and the dead player's world does not hide death messages. */
    public static boolean shownInGame(PlayerDeathEvent event, String text) {
        return text != null && !text.isBlank()
                && !Boolean.FALSE.equals(event.getEntity().getWorld().getGameRuleValue(GameRule.SHOW_DEATH_MESSAGES));
    }

    /** The cause with the message's translation key and the killer's name, null without a killer. */
    public static Cause of(Player player, String key) {
        Player killer = player.getKiller();
        return new Cause(key, killer == null ? null : killer.getName());
    }
}
