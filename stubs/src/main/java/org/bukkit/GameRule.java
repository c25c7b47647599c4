/* Stand-in for Paper's game rules (stubs/): the two the plug-in reads, with their defaults. */
package org.bukkit;

public final class GameRule<T> {

    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = new GameRule<>(true);
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = new GameRule<>(true);

    final T defaultValue;

    private GameRule(T defaultValue) {
        this.defaultValue = defaultValue;
    }
}
