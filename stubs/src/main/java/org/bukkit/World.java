/* Stand-in for Paper's world (stubs/): only its game rules. */
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public class World {

    private final Map<GameRule<?>, Object> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return rules.containsKey(rule) ? (T) rules.get(rule) : rule.defaultValue;
    }

    /**
     * Bukkit's returns a boolean; this returns nothing.
     */
    public <T> void setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
    }
}
