/* The build timelapse settings: their keys in config order, render keys last, and their explanations. */
package eu.mc.sync.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TimelapseSettings {

    private static final Map<String, String> EXPLANATIONS = new LinkedHashMap<>();

    static {
        EXPLANATIONS.put("timelapse.enabled", "whether this server records a build timelapse (true or false).");
        EXPLANATIONS.put("timelapse.intervalSeconds", "the seconds between two timelapse pictures.");
        EXPLANATIONS.put("timelapse.render.fps", "the pictures per second of the rendered timelapse video.");
    }

    private TimelapseSettings() {
    }

    static List<String> keys() {
        return List.copyOf(EXPLANATIONS.keySet());
    }

    /** "key: explanation", or null for a key that is not a timelapse setting. */
    static String comment(String key) {
        String explanation = EXPLANATIONS.get(key);
        return explanation == null ? null : key + ": " + explanation;
    }
}
