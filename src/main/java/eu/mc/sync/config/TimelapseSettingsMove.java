/*
 * Moves the timelapse keys from a properties file next to the config file into that config file,
 * in one of two flows. For a config built from a template, beforeTemplate copies the found values
 * into the Properties before the merge, and afterTemplate then comments out the old lines; both
 * calls need the same Found, in that order. For a plain properties config, intoProperties appends
 * only the keys the config lacks and then retires the old lines. Both flows end in
 * retireAndReport, which rewrites the old file through retiredText and sends the info messages.
 * yamlSection, yamlScalar and yamlReadsAs render the same values for a YAML config.
 */
package eu.mc.sync.config;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Moves the build timelapse settings out of {@code mc-sync-files.properties} into the config file and
 * comments out the old lines there, with a note on where they went. The site-wide
 * {@code timelapse.render.onlyWhenEmpty} is not carried anywhere: it is set per server in the dashboard
 * now, so an old line for it is only commented out and reported, never applied.
 */
public final class TimelapseSettingsMove {

    /** The old file, a sibling of the config file. */
    public static final String OLD_FILE = "mc-sync-files.properties";

    /**
     * What the old file carried. {@link #values()} maps each timelapse key that has an entry to that
     * entry's raw value. {@link #retired()} is the raw value of
     * {@code timelapse.render.onlyWhenEmpty}, if present; it is never applied.
     */
    public static final class Found {

        /**
         * Insertion order follows TimelapseSettings.keys(), because find fills a LinkedHashMap.
         * The read-only view wraps the map it is given rather than copying it.
         */
        private final Map<String, String> values;
        /**
         * Null when the old file has no such line. An empty value still counts as present.
         */
        private final String retired;

        Found(Map<String, String> values, String retired) {
            this.values = Collections.unmodifiableMap(values);
            this.retired = retired;
        }

        public Map<String, String> values() { return values; }

        public String retired() { return retired; }

        /**
         * True only when neither a timelapse key nor the retired key was found, which lets callers
         * skip all file work.
         */
        public boolean isEmpty() { return values.isEmpty() && retired == null; }
    }

    private TimelapseSettingsMove() { }

    /**
     * Reads the old file. A missing file, or one that cannot be read or parsed, yields an empty result.
     */
    public static Found find(Path oldFile) {
        // Every early return hands back this same empty map, so values() is never null.
        Map<String, String> values = new LinkedHashMap<>();
        // A directory or a path that does not exist counts as no old file rather than as an error.
        if (oldFile == null || !Files.isRegularFile(oldFile)) {
            return new Found(values, null);
        }
        Properties properties = new Properties();
        try {
            // The file is decoded to text by FileConfig.readText and parsed from a StringReader,
            // so load does not apply its own ISO 8859-1 byte decoding.
            properties.load(new StringReader(FileConfig.readText(oldFile)));
        } catch (IOException | IllegalArgumentException e) {
            return new Found(values, null);
        }
        // Only known keys are picked up. Any other line in the old file is ignored here, and
        // retiredText later copies it through unchanged.
        for (String key : TimelapseSettings.keys()) {
            String value = properties.getProperty(key);
            if (value != null) {
                values.put(key, value);
            }
        }
        // The retired key is looked up on its own, so it never lands in values and is never copied
        // into the config.
        return new Found(values, properties.getProperty("timelapse.render.onlyWhenEmpty"));
    }

    /**
     * Before the template merge: copies the values the old file carried into the properties, so the
     * merge takes them over. Returns the found contents.
     */
    static Found beforeTemplate(Path configFile, Properties properties) {
        // Found values overwrite whatever the properties already hold, so the old file wins over
        // the same key loaded before the merge.
        Found found = find(configFile.resolveSibling(OLD_FILE));
        for (Map.Entry<String, String> entry : found.values().entrySet()) {
            properties.setProperty(entry.getKey(), entry.getValue());
        }
        return found;
    }

    /**
     * After the merge: comments out the old lines and reports all found values as moved to the config
     * file.
     */
    static void afterTemplate(Path configFile, Found found, Consumer<String> onError,
            Consumer<String> onInfo) {
        // When nothing was found, no file is rewritten and no messages are sent.
        if (found.isEmpty()) {
            return;
        }
        Path oldFile = configFile.resolveSibling(OLD_FILE);
        // Every found key is reported as moved and none as kept. No config backup name is passed,
        // because this method wrote nothing to the config file.
        retireAndReport(oldFile, found, new ArrayList<>(found.values().keySet()),
                Collections.emptyList(), String.valueOf(configFile.getFileName()), null, onError, onInfo);
    }

    /**
     * Appends the values the config file does not have yet to it and retires them in the old file,
     * keeping a backup of the config file first. Keys the config file already has keep its value.
     * Returns the names of the values still pending - nonempty only when the config file could not be
     * written.
     */
    static Set<String> intoProperties(Path configFile, Properties properties,
            Consumer<String> onError, Consumer<String> onInfo) {
        Path oldFile = configFile.resolveSibling(OLD_FILE);
        Found found = find(oldFile);
        if (found.isEmpty()) {
            return Collections.emptySet();
        }
        String target = String.valueOf(configFile.getFileName());
        List<String> moved = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        Map<String, String> missing = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : found.values().entrySet()) {
            // containsKey sees only keys loaded into this Properties object, not defaults chained
            // behind it.
            if (properties.containsKey(entry.getKey())) {
                // The config file already carries the key; its value applies and the old entry is
                // only retired below.
                kept.add(entry.getKey());
            } else {
                missing.put(entry.getKey(), entry.getValue());
                moved.add(entry.getKey());
            }
        }
        String backup = null;
        // When every found key is already in the config, nothing is appended and no backup is
        // taken, but the old lines are still retired below.
        if (!missing.isEmpty()) {
            try {
                backup = String.valueOf(appendTo(configFile, missing).getFileName());
            } catch (IOException e) {
                onError.accept("Could not move the timelapse settings from " + OLD_FILE
                        + " to " + target + ": " + e.getMessage() + ". "
                        + OLD_FILE + " stays as it is; the next start tries again.");
                // Nothing was written, so the old file stays untouched and everything stays pending.
                return new LinkedHashSet<>(missing.keySet());
            }
            // The in-memory properties are updated only after the append succeeded, so they match
            // what the file now holds.
            for (Map.Entry<String, String> entry : missing.entrySet()) {
                properties.setProperty(entry.getKey(), entry.getValue());
            }
        }
        retireAndReport(oldFile, found, moved, kept, target, backup, onError, onInfo);
        // The result is also empty when only kept keys or the retired key were found.
        return Collections.emptySet();
    }

    /**
     * Appends one {@code key=value} line per key to the config file, under a comment pointing at the
     * move, after keeping a backup. A last line without line end gets one first. Returns the backup's
     * path.
     */
    private static Path appendTo(Path configFile, Map<String, String> values) throws IOException {
        // keepBackup and ownerOnly both run before the file is read; if either throws, nothing is
        // appended and the caller reports the error.
        Path backup = FileConfig.keepBackup(configFile);
        FileConfig.ownerOnly(configFile);
        byte[] old = Files.readAllBytes(configFile);
        String newline = System.lineSeparator();
        // A final \n or \r counts as a finished line. Example: a file ending in "a=1" first gets a
        // line separator, then the blank line, so the comment never joins the last value. An empty
        // file gets only the blank line.
        boolean endsWithNewline = old.length > 0 && (old[old.length - 1] == '\n' || old[old.length - 1] == '\r');
        String block = (endsWithNewline || old.length == 0 ? "" : newline)
                + newline
                + "# Moved here by MC-Sync from " + OLD_FILE
                + ", where the timelapse settings were until now." + newline
                + propertiesBlock(values, newline);
        // APPEND leaves the existing bytes untouched, so the comments and key order already in the
        // config survive.
        Files.write(configFile, block.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        return backup;
    }

    /**
     * The appended block in the properties file's own shape: {@code key=value}, with the explanation
     * of each option as a comment right above it.
     */
    static String propertiesBlock(Map<String, String> values, String newline) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // A key without an explanation gets only its key line.
            String comment = TimelapseSettings.comment(entry.getKey());
            if (comment != null) {
                text.append("# ").append(comment).append(newline);
            }
            // Only the value is escaped; the key is written raw.
            text.append(entry.getKey()).append('=').append(escapeValue(entry.getValue())).append(newline);
        }
        return text.toString();
    }

    /**
     * Escapes a value for a properties file: a leading space, backslashes, tabs, line breaks and form
     * feeds are escaped, and everything outside printable ASCII is written as a unicode escape so the
     * loading side cannot depend on an encoding guess.
     */
    static String escapeValue(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // Only a leading space is escaped, because Properties skips whitespace before a
                // value; inner spaces are kept. Example: " x" is written as "\ x".
                case ' ' -> out.append(i == 0 ? "\\ " : " ");
                case '\\' -> out.append("\\\\");
                case '\t' -> out.append("\\t");
                case '\n' -> out.append("\\n");
                case '\f' -> out.append("\\f");
                case '\r' -> out.append("\\r");
                default -> {
                    if (c < 0x20 || c > 0x7e) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.toString();
    }

    /**
     * The timelapse section for a YAML config: leaf keys under the {@code timelapse:} block, the
     * {@code render.} keys one level in under {@code render:} - they must come last in the map - each
     * with its explanation as a wrapped comment above it.
     */
    public static String yamlSection(Map<String, String> values) {
        StringBuilder text = new StringBuilder();
        text.append("# The build timelapse (MC-Sync Premium). Moved here by MC-Sync from ")
                .append(OLD_FILE).append(".\n");
        text.append("timelapse:\n");
        boolean render = false;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            // Every key must start with "timelapse.", since the prefix is cut off by length
            // without a check.
            String rest = key.substring("timelapse.".length());
            String indent = "  ";
            if (rest.startsWith("render.")) {
                // The render: header and its comment are written once, before the first render.
                // key.
                if (!render) {
                    text.append("  # Rendering the timelapse into a video on this server.\n");
                    text.append("  render:\n");
                    render = true;
                }
                rest = rest.substring("render.".length());
                indent = "    ";
            } else if (render) {
                // A plain key after a render. key would be indented under render: by position, so
                // this throws instead.
                throw new IllegalStateException("render keys must come last: " + key);
            }
            // Wrapping keeps indent plus text within 96 characters, but the "# " marker is not
            // counted, so a line can reach 98. A single longer word overruns.
            for (String line : wrap(yamlComment(key), 96 - indent.length())) {
                text.append(indent).append("# ").append(line).append('\n');
            }
            text.append(indent).append(rest).append(": ").append(yamlScalar(entry.getValue())).append('\n');
        }
        return text.toString();
    }

    /**
     * The explanation of one key as a YAML comment, with the key path cut off the front and the first
     * letter capitalized; empty when there is none.
     */
    static String yamlComment(String key) {
        String comment = TimelapseSettings.comment(key);
        if (comment == null) {
            return "";
        }
        String prefix = key + ": ";
        String rest = comment.startsWith(prefix) ? comment.substring(prefix.length()) : comment;
        // If nothing is left after the prefix is cut, the empty string is returned without calling
        // charAt.
        return rest.isEmpty() ? rest : Character.toUpperCase(rest.charAt(0)) + rest.substring(1);
    }

    /**
     * A YAML scalar for the value: {@code true}/{@code false}, in any case and with surrounding spaces,
     * becomes the lowercase boolean; everything else a double-quoted string with quotes, backslashes
     * and control characters escaped.
     */
    public static String yamlScalar(String value) {
        String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
            // Example: " TRUE " is written as the bare true.
            return trimmed.toLowerCase(Locale.ROOT);
        }
        StringBuilder out = new StringBuilder("\"");
        // The untrimmed value is quoted, so the surrounding spaces of a non-boolean value are
        // kept.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c == '\t') {
                out.append("\\t");
            } else if (c < 0x20) {
                // Other characters below 0x20 use YAML's two-digit \x escape; example: a carriage
                // return becomes \x0d. Characters from 0x20 up are written as they are.
                out.append(String.format(Locale.ROOT, "\\x%02x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /**
     * The value a scalar written by {@link #yamlScalar} reads back as: the lowercase boolean for
     * {@code true}/{@code false} in any case, otherwise the value unchanged.
     */
    public static String yamlReadsAs(String value) {
        // This repeats the boolean test in yamlScalar, so a caller can compare a value with what
        // the YAML file will give back.
        String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
            return trimmed.toLowerCase(Locale.ROOT);
        }
        return value;
    }

    /**
     * Greedy word wrap. Words are split on single spaces and empty pieces are dropped, so runs of
     * spaces collapse. A word longer than width gets a line of its own and is not cut. Empty text
     * yields no lines, so a key without an explanation gets no comment line.
     */
    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (word.isEmpty()) {
                continue;
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Comments out the retired lines of the old file, keeping a backup of it first, and reports the
     * move. A failed edit is reported as an error only: the values are read from the target either way.
     */
    public static void retireAndReport(Path oldFile, Found found, Collection<String> moved,
            Collection<String> kept, String target, String backup, Consumer<String> onError,
            Consumer<String> onInfo) {
        String oldBackup = null;
        try {
            String text = FileConfig.readText(oldFile);
            String retired = retiredText(text, target);
            // The old file is backed up and rewritten only when retiredText changed something, so
            // an already retired file is left alone.
            if (!retired.equals(text)) {
                oldBackup = String.valueOf(FileConfig.keepBackup(oldFile).getFileName());
                FileConfig.writeOwnerOnly(oldFile, retired.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            onError.accept("Could not comment out the timelapse settings in " + OLD_FILE + ": "
                    + e.getMessage() + ". They are in " + target + " now and no longer read from "
                    + OLD_FILE + ".");
        }
        // Messages are sent even after a failed edit; in that case oldBackup stays null, so no
        // old-file backup is named.
        for (String message : messages(found, moved, kept, target, backup, oldBackup)) {
            onInfo.accept(message);
        }
    }

    /** The messages reporting the move; the backup file names go with the first of them. */
    static List<String> messages(Found found, Collection<String> moved, Collection<String> kept,
            String target, String backup, String oldBackup) {
        List<String> messages = new ArrayList<>();
        // Example: backup A and oldBackup B give " The previous files are A and B."; with only one
        // of them, just that name is given.
        String copies = backup == null && oldBackup == null ? ""
                : " The previous files are " + (backup == null ? "" : backup + (oldBackup == null ? "" : " and "))
                + (oldBackup == null ? "" : oldBackup) + ".";
        if (!moved.isEmpty()) {
            messages.add("Moved the timelapse settings " + String.join(", ", moved)
                    + " from " + OLD_FILE + " to " + target
                    + ", where they are read from now; the lines in " + OLD_FILE + " are commented out."
                    + copies);
            // Cleared so the backup names appear only in the first message.
            copies = "";
        }
        if (!kept.isEmpty()) {
            messages.add(target + " already had " + String.join(", ", kept) + ", which applies; the line"
                    + (kept.size() == 1 ? "" : "s") + " in " + OLD_FILE + " "
                    + (kept.size() == 1 ? "is" : "are") + " commented out." + copies);
            copies = "";
        }
        if (found.retired() != null) {
            // Only an explicit false, in any case, adds the hint. Any other value is treated like
            // the default on.
            boolean wasOff = "false".equalsIgnoreCase(found.retired().trim());
            messages.add("timelapse.render.onlyWhenEmpty is now set in the dashboard, per server"
                    + " (timelapse settings, default on); the line in " + OLD_FILE + " is commented out."
                    + (wasOff
                    ? " It said false here: switch it off in the dashboard to keep rendering while players are online."
                    : "") + copies);
        }
        return messages;
    }

    /**
     * Comments out every line of the old file that sets a timelapse key or
     * {@code timelapse.render.onlyWhenEmpty}, together with the continuation lines bound to it by a
     * trailing backslash, behind a note on where it went, and drops the generated explanations above
     * those keys. Returns the text unchanged when nothing matched.
     */
    static String retiredText(String text, String target) {
        // One line ending is chosen for the whole output: CRLF if it appears anywhere, otherwise
        // LF. Every emitted line gets it, including the last one.
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        List<String> lines = YamlConfigUpdate.lines(text);
        List<String> gone = new ArrayList<>();
        for (String key : TimelapseSettings.keys()) {
            gone.add(key);
        }
        gone.add("timelapse.render.onlyWhenEmpty");
        StringBuilder out = new StringBuilder();
        boolean changed = false;
        int i = 0;
        while (i < lines.size()) {
            String line = lines.get(i);
            String trimmed = stripLeading(line);
            // Blank lines and comments starting with # or ! are never settings. They are copied
            // through unless they are a generated explanation.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                if (isGeneratedComment(trimmed, gone)) {
                    // The explanation of a retired key goes with it.
                    changed = true;
                } else {
                    out.append(line).append(newline);
                }
                i++;
                continue;
            }
            // The whole block - the key line and every directly following bound line - is either
            // retired as one unit or copied through; splitting one would leave an uncommented
            // fragment behind.
            int end = i;
            // A bound line may itself end in a backslash, so the block keeps growing until a line
            // that does not. A trailing backslash on the very last line binds to nothing.
            while (end + 1 < lines.size() && continues(lines.get(end))) {
                end++;
            }
            // The key is read from the first line only; bound lines belong to its value.
            String key = keyOf(trimmed);
            if (gone.contains(key)) {
                String note = "timelapse.render.onlyWhenEmpty".equals(key)
                        ? "Now set in the dashboard, per server (MC-Sync): "
                        : "Moved to " + target + " by MC-Sync: ";
                // Prefixing each line with "# " turns it into a comment but keeps its text, so the
                // old setting stays readable.
                out.append("# ").append(note).append(line).append(newline);
                for (int k = i + 1; k <= end; k++) {
                    out.append("# ").append(lines.get(k)).append(newline);
                }
                changed = true;
            } else {
                for (int k = i; k <= end; k++) {
                    out.append(lines.get(k)).append(newline);
                }
            }
            i = end + 1;
        }
        // Returning the very same text when nothing changed lets retireAndReport detect "no edit"
        // with a plain equals.
        return changed ? out.toString() : text;
    }

    /** Whether the line is the generated explanation of one of the given keys. */
    private static boolean isGeneratedComment(String trimmed, List<String> keys) {
        for (String key : keys) {
            // The colon right after the key keeps a key that is a prefix of another from matching
            // it. Example: "timelapse.a" does not match "# timelapse.ab:".
            if (trimmed.startsWith("# " + key + ":")) {
                return true;
            }
        }
        return false;
    }

    /** Whether the line binds to the next one: its trailing backslashes reach the line end unescaped. */
    private static boolean continues(String line) {
        int count = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            count++;
        }
        // An even count means the backslashes escape each other. Example: a line ending in two
        // backslashes does not continue, but one ending in three does.
        return count % 2 == 1;
    }

    /**
     * The key of one line in properties syntax: runs to the first unescaped separator, and an escaped
     * character such as {@code \=}, {@code \:} or {@code \ } belongs to the key.
     */
    static String keyOf(String trimmed) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // A backslash as the last character has nothing to escape, so it falls through and is
            // kept in the key as a backslash.
            if (c == '\\' && i + 1 < trimmed.length()) {
                key.append(trimmed.charAt(++i));
                continue;
            }
            // Example: "a\=b=c" yields the key "a=b", and "a b" yields "a".
            if (c == '=' || c == ':' || c == ' ' || c == '\t' || c == '\f') {
                break;
            }
            key.append(c);
        }
        return key.toString();
    }

    private static String stripLeading(String line) {
        int i = 0;
        // Only space, tab and form feed are skipped, the whitespace Properties skips at a line
        // start. Unlike String.strip, other Unicode spaces are kept.
        while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t' || line.charAt(i) == '\f')) {
            i++;
        }
        return line.substring(i);
    }
}
