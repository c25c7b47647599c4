/* Text helpers for updating a config file line by line. */
package eu.mc.sync.config;

import java.util.List;

final class YamlConfigUpdate {

    private YamlConfigUpdate() {
    }

    /** The lines without their ends, split at \r\n, \n or \r; a final line end adds no empty line. */
    static List<String> lines(String text) {
        return text.lines().toList();
    }
}
