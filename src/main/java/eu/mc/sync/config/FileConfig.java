/*
 * The config file: loads mc-sync.properties, building it from the bundled template when it does
 * not exist yet, and moves the timelapse settings into it on the way. The file helpers keep
 * backups and make the written files readable by their owner only.
 */
package eu.mc.sync.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.function.Consumer;

public final class FileConfig {

    /** The bundled template, named as the config file it becomes. */
    static final String TEMPLATE = "mc-sync.properties";

    private FileConfig() {
    }

    /**
     * The config's properties. A missing config file is written from the template, with the
     * timelapse values of the old file appended; an existing one gets those it lacks.
     */
    public static Properties load(Path configFile, Consumer<String> onError, Consumer<String> onInfo)
            throws IOException {
        Properties properties = new Properties();
        if (Files.exists(configFile)) {
            properties.load(new StringReader(readText(configFile)));
            TimelapseSettingsMove.intoProperties(configFile, properties, onError, onInfo);
            return properties;
        }
        TimelapseSettingsMove.Found found = TimelapseSettingsMove.beforeTemplate(configFile, properties);
        String text;
        try (InputStream template = FileConfig.class.getResourceAsStream("/" + TEMPLATE)) {
            text = new String(template.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (!found.values().isEmpty()) {
            text += "\n" + TimelapseSettingsMove.propertiesBlock(found.values(), "\n");
        }
        Files.createDirectories(configFile.toAbsolutePath().getParent());
        writeOwnerOnly(configFile, text.getBytes(StandardCharsets.UTF_8));
        properties.load(new StringReader(text));
        TimelapseSettingsMove.afterTemplate(configFile, found, onError, onInfo);
        return properties;
    }

    static String readText(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /** Copies the file to its sibling {@code <name>.bak}, replacing an older one, and returns that. */
    static Path keepBackup(Path file) throws IOException {
        Path backup = file.resolveSibling(file.getFileName() + ".bak");
        Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
        return backup;
    }

    /** Makes the file rw------- where the file system has POSIX permissions. */
    static void ownerOnly(Path file) throws IOException {
        if (Files.getFileStore(file).supportsFileAttributeView(PosixFileAttributeView.class)) {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        }
    }

    static void writeOwnerOnly(Path file, byte[] bytes) throws IOException {
        Files.write(file, bytes);
        ownerOnly(file);
    }
}
