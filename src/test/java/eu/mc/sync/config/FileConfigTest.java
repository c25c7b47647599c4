/*
 * Exercises FileConfig.load and the timelapse move in a temporary folder: an existing config
 * gaining the timelapse values it lacks from mc-sync-files.properties, a missing config built from
 * the bundled template, continuation lines and escaped separators, a failing backup that must
 * leave both files untouched, and the YAML section builder. Each test loads mc-sync.properties
 * from dir and collects the error and info messages in lists.
 */
package eu.mc.sync.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileConfigTest {

    /**
     * JUnit injects a fresh temporary folder for each test, so each starts with no config, no old
     * file and no backups.
     */
    @TempDir
    Path dir;
    private final List<String> errors = new ArrayList<>();
    private final List<String> infos = new ArrayList<>();

    private Properties load() throws IOException {
        return FileConfig.load(dir.resolve("mc-sync.properties"), errors::add, infos::add);
    }

    private String read(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    private void write(String name, String text) throws IOException {
        Files.writeString(dir.resolve(name), text);
    }

    @Test
    void anExistingConfigGetsTheMissingValuesAndTheOldLinesAreRetired() throws IOException {
        // The config already sets timelapse.enabled, so its false wins over the old file's true;
        // only intervalSeconds is missing and gets appended, and the render setting is not carried
        // over at all.
        write("mc-sync.properties", "dashboard.url=http://localhost:1/\ntimelapse.enabled=false");
        write("mc-sync-files.properties", "timelapse.enabled=true\ntimelapse.intervalSeconds=30\n"
                + "timelapse.render.onlyWhenEmpty=false\nother=1\n");

        Properties config = load();

        assertEquals("false", config.getProperty("timelapse.enabled"));
        assertEquals("30", config.getProperty("timelapse.intervalSeconds"));
        assertEquals("dashboard.url=http://localhost:1/\ntimelapse.enabled=false", read("mc-sync.properties.bak"));
        assertTrue(read("mc-sync.properties").endsWith("timelapse.enabled=false\n\n# Moved here by MC-Sync from "
                + "mc-sync-files.properties, where the timelapse settings were until now.\n"
                + "# timelapse.intervalSeconds: the seconds between two timelapse pictures.\n"
                + "timelapse.intervalSeconds=30\n"));
        // Every timelapse line of the old file is commented out, the moved one and the one the
        // config already had alike, the render setting gets a different note, and the unrelated
        // key stays as it was.
        assertEquals("# Moved to mc-sync.properties by MC-Sync: timelapse.enabled=true\n"
                + "# Moved to mc-sync.properties by MC-Sync: timelapse.intervalSeconds=30\n"
                + "# Now set in the dashboard, per server (MC-Sync): timelapse.render.onlyWhenEmpty=false\n"
                + "other=1\n", read("mc-sync-files.properties"));
        // Three infos: the move itself naming both backups, then that the config's own
        // timelapse.enabled applies, then a note quoting the false it has.
        assertEquals(3, infos.size());
        assertTrue(infos.get(0).startsWith("Moved the timelapse settings timelapse.intervalSeconds from"));
        assertTrue(infos.get(0).endsWith(" The previous files are mc-sync.properties.bak and mc-sync-files.properties.bak."));
        assertTrue(infos.get(1).startsWith("mc-sync.properties already had timelapse.enabled, which applies"));
        assertTrue(infos.get(2).contains("It said false here"));
        assertTrue(errors.isEmpty());
    }

    @Test
    void aMissingConfigIsBuiltFromTheTemplateWithTheOldValues() throws IOException {
        // The old value starts with an escaped space and holds a non-ASCII letter; it must read
        // back unchanged, and the new file must keep it in escaped form.
        write("mc-sync-files.properties", "timelapse.enabled=true\ntimelapse.render.fps=\\ 24\u00fc\n");

        Properties config = load();

        assertEquals("http://localhost:8765/", config.getProperty("dashboard.url"));
        assertEquals("true", config.getProperty("timelapse.enabled"));
        assertEquals(" 24\u00fc", config.getProperty("timelapse.render.fps"));
        assertTrue(read("mc-sync.properties").endsWith("\ntimelapse.render.fps=\\ 24\\u00fc\n"));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("mc-sync.properties"))));
        assertTrue(read("mc-sync-files.properties").startsWith("# Moved to mc-sync.properties by MC-Sync: timelapse.enabled=true\n"));
        assertEquals(List.of("Moved the timelapse settings timelapse.enabled, timelapse.render.fps from mc-sync-files.properties"
                + " to mc-sync.properties, where they are read from now; the lines in mc-sync-files.properties are"
                + " commented out. The previous files are mc-sync-files.properties.bak."), infos);
    }

    @Test
    void continuationLinesGoWithTheirKeyAndAnEscapedSeparatorBelongsToTheKey() throws IOException {
        write("mc-sync.properties", "dashboard.url=http://localhost:1/\n");
        // The intervalSeconds value continues on the next line, so it reads as 30 and the whole
        // two-line entry must be commented out together, with its old explanation line dropped;
        // the escaped equals sign makes timelapse.enabled\=x the key, which is no timelapse
        // setting, so that line stays.
        String old = "# timelapse.intervalSeconds: an old explanation\ntimelapse.intervalSeconds=3\\\n  0\n"
                + "timelapse.enabled\\=x=1\n";
        write("mc-sync-files.properties", old);

        assertEquals("30", load().getProperty("timelapse.intervalSeconds"));
        String retired = "# Moved to mc-sync.properties by MC-Sync: timelapse.intervalSeconds=3\\\n#   0\n"
                + "timelapse.enabled\\=x=1\n";
        assertEquals(retired, read("mc-sync-files.properties"));
        assertEquals(old, read("mc-sync-files.properties.bak"));

        // A second load must change nothing and report nothing, since the moved lines are now
        // comments.
        infos.clear();
        load();
        assertEquals(retired, read("mc-sync-files.properties"));
        assertTrue(infos.isEmpty());
    }

    @Test
    void aConfigThatCannotBeWrittenLeavesTheOldFileAlone() throws IOException {
        write("mc-sync.properties", "dashboard.url=http://localhost:1/\n");
        write("mc-sync-files.properties", "timelapse.enabled=true\n");
        // A directory at the backup path makes the backup copy fail, so the move must abort: no
        // value loaded, neither file changed, one error, and no backup of the old file.
        Files.createDirectories(dir.resolve("mc-sync.properties.bak").resolve("in-the-way"));

        assertNull(load().getProperty("timelapse.enabled"));

        assertEquals("timelapse.enabled=true\n", read("mc-sync-files.properties"));
        assertEquals("dashboard.url=http://localhost:1/\n", read("mc-sync.properties"));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("Could not move the timelapse settings from mc-sync-files.properties"));
        assertTrue(infos.isEmpty());
        assertFalse(Files.exists(dir.resolve("mc-sync-files.properties.bak")));
    }

    @Test
    void theYamlSectionNestsRenderLastAndQuotesStrings() {
        Map<String, String> values = new LinkedHashMap<>();
        // The padded, upper-case true is written as a bare true, the others as quoted strings with
        // quote and backslash escaped, and render keys nest under render last.
        values.put("timelapse.enabled", " TRUE ");
        values.put("timelapse.intervalSeconds", "30");
        values.put("timelapse.render.fps", "2\"4\\");

        assertEquals("# The build timelapse (MC-Sync Premium). Moved here by MC-Sync from mc-sync-files.properties.\n"
                + "timelapse:\n"
                + "  # Whether this server records a build timelapse (true or false).\n"
                + "  enabled: true\n"
                + "  # The seconds between two timelapse pictures.\n"
                + "  intervalSeconds: \"30\"\n"
                + "  # Rendering the timelapse into a video on this server.\n"
                + "  render:\n"
                + "    # The pictures per second of the rendered timelapse video.\n"
                + "    fps: \"2\\\"4\\\\\"\n", TimelapseSettingsMove.yamlSection(values));
        assertEquals("true", TimelapseSettingsMove.yamlReadsAs(" TRUE "));
        assertEquals(" 30", TimelapseSettingsMove.yamlReadsAs(" 30"));

        // Re-inserting intervalSeconds moves it after the render key in the LinkedHashMap, an
        // order yamlSection refuses with IllegalStateException.
        values.remove("timelapse.intervalSeconds");
        values.put("timelapse.intervalSeconds", "30");
        assertThrows(IllegalStateException.class, () -> TimelapseSettingsMove.yamlSection(values));
    }
}
