/* Stand-in for Paper's event base class (stubs/). */
package org.bukkit.event;

public abstract class Event {
}
