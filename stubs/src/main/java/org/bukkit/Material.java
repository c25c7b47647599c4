/* Stand-in for Paper's materials (stubs/): a few, keyed as minecraft:<lower-case name>. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    DIAMOND, GRASS_BLOCK;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
