/* Stand-in for Paper's event priorities (stubs/), in the order the handlers run. */
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
