/* Stand-in for Paper's plug-in type (stubs/). */
package org.bukkit.plugin;

public interface Plugin {
}
