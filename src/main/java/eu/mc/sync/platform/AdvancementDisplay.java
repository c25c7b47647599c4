/* What the platforms share about an advancement's display. */
package eu.mc.sync.platform;

import java.util.Locale;

public final class AdvancementDisplay {

    private AdvancementDisplay() {
    }

    /** The frame's lower-case name: task, goal or challenge. */
    public static String frameName(Enum<?> frame) {
        return frame.name().toLowerCase(Locale.ROOT);
    }
}
