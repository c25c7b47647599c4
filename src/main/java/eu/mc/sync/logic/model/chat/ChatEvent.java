/* A chat line as the dashboard gets it: the player's name and the plain text. */
package eu.mc.sync.logic.model.chat;

public record ChatEvent(String player, String message) {
}
