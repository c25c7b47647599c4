/* Stand-in for Paper's command sender (stubs/). */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    String getName();

    void sendMessage(Component message);
}
