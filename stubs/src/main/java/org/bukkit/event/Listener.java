/* Stand-in for Paper's listener marker (stubs/). */
package org.bukkit.event;

public interface Listener {
}
