/* Stand-in for Paper's advancement display (stubs/). */
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;

/**
 * Paper declares this as an interface, with more members.
 */
public record AdvancementDisplay(Component title, Component description, ItemStack icon, Frame frame,
        boolean doesAnnounceToChat) {

    public enum Frame { CHALLENGE, GOAL, TASK }
}
