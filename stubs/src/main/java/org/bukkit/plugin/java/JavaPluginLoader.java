/*
 * Stand-in for Paper's plug-in loading (stubs/): reads name and main from the plugin.yml on the
 * class path, creates the main class, gives it the server, the data folder plugins/<name> under
 * the server's folder and a logger, then enables it.
 */
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;

public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    public static JavaPlugin load(Server server, Path serverFolder) throws IOException, ReflectiveOperationException {
        ClassLoader classes = Thread.currentThread().getContextClassLoader();
        Map<String, String> description = new HashMap<>();
        try (InputStream in = classes.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("no plugin.yml on the class path");
            }
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    description.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
        String name = description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main"), true, classes)
                .getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.dataFolder = serverFolder.resolve("plugins").resolve(name).toFile();
        plugin.logger = Logger.getLogger(name);
        plugin.onEnable();
        return plugin;
    }
}
