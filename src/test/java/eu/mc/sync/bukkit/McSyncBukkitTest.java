/*
 * Loads the plug-in as the server would and checks the whole path: a config written into
 * plugins/McSync points dashboard.url at a local Dashboard, and a chat event fired after loading
 * must be posted there as JSON.
 */
package eu.mc.sync.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Dashboard;

class McSyncBukkitTest {

    @Test
    void theLoadedPluginReportsChatToTheConfiguredDashboard(@TempDir Path serverFolder) throws Exception {
        try (Dashboard dashboard = new Dashboard(0)) {
            Path dataFolder = Files.createDirectories(serverFolder.resolve("plugins/McSync"));
            // Only dashboard.url is written, and the file exists, so FileConfig.load reads it
            // instead of building one from the template.
            Files.writeString(dataFolder.resolve("mc-sync.properties"), "dashboard.url=" + dashboard.uri());
            Server server = new Server();

            JavaPluginLoader.load(server, serverFolder);
            server.getPluginManager().callEvent(new AsyncChatEvent(server.join("Alex", new World()), Component.text("hi")));

            assertEquals("/chat {\"player\":\"Alex\",\"message\":\"hi\"}", dashboard.next());
        }
    }
}
