/* Stand-in for Paper's cancellable event (stubs/). */
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
