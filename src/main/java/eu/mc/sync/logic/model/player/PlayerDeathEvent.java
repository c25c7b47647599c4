/*
 * A death as the dashboard gets it: the player's name, the plain text of the death message, and
 * its cause.
 */
package eu.mc.sync.logic.model.player;

public record PlayerDeathEvent(String player, String message, Cause cause) {

    /** The death message's translation key, or null, and the killer's name, or null without one. */
    public record Cause(String key, String killer) {
    }
}
