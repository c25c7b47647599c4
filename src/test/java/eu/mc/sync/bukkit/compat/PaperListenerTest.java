/*
 * Drives the listener from BukkitCompat.createListener with game events and checks what a real
 * McSyncCommon posts to a local Dashboard: chat as plain text, deaths with key and killer,
 * advancements with their display. Events the game would not show must send nothing, and delivery
 * failures must reach the error queue once each. Each test gets a fresh dashboard and server,
 * wired up in the constructor and closed after the test.
 */
package eu.mc.sync.bukkit.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.logic.McSyncCommon;

import com.sun.net.httpserver.HttpServer;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Dashboard;

class PaperListenerTest {

    private final Dashboard dashboard = new Dashboard(0);
    /**
     * Collects what McSyncCommon passes to onError; a blocking queue because those messages come
     * from the HTTP client's threads and the tests wait for them with poll.
     */
    private final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
    private final Server server = new Server();
    private final World world = new World();
    private final Player alex = server.join("Alex", world);
    private final Player steve = server.join("Steve", world);

    PaperListenerTest() throws IOException {
        listenFor(server, dashboard.uri());
    }

    private void listenFor(Server target, URI uri) {
        target.getPluginManager().registerEvents(BukkitCompat.createListener(new McSyncCommon(uri, errors::add)), null);
    }

    @AfterEach
    void close() {
        dashboard.close();
    }

    /**
     * Every advancement here has the key minecraft:challenges/arbalistic, so tests differ only in
     * the display; null gives an advancement without one.
     */
    private static Advancement advancement(AdvancementDisplay display) {
        return new Advancement(NamespacedKey.minecraft("challenges/arbalistic"), display);
    }

    @Test
    void chatArrivesAsPlainText() throws InterruptedException {
        server.getPluginManager().callEvent(new AsyncChatEvent(alex,
                Component.text("Hello ").append(Component.text("world", NamedTextColor.RED))));

        assertEquals("/chat {\"player\":\"Alex\",\"message\":\"Hello world\"}", dashboard.next());
    }

    @Test
    void deathArrivesWithKeyAndKiller() throws InterruptedException {
        steve.setKiller(alex);
        // The death message is only a translatable component, whose plain text is its key, so
        // message and cause.key are the same in the expected JSON.
        server.getPluginManager().callEvent(new PlayerDeathEvent(steve, Component.translatable("death.attack.player")));

        assertEquals("/death {\"player\":\"Steve\",\"message\":\"death.attack.player\","
                + "\"cause\":{\"key\":\"death.attack.player\",\"killer\":\"Alex\"}}", dashboard.next());
    }

    @Test
    void advancementArrivesWithItsDisplay() throws InterruptedException {
        // The title is translatable and the description plain text, so titleKey is set and
        // descriptionKey stays null and absent from the JSON; the icon becomes the material's
        // namespaced key and the frame its lower-case name.
        AdvancementDisplay display = new AdvancementDisplay(Component.translatable("advancements.arbalistic.title"),
                Component.text("Kill five mobs with one shot"), new ItemStack(Material.DIAMOND),
                AdvancementDisplay.Frame.CHALLENGE, true);
        server.getPluginManager().callEvent(new PlayerAdvancementDoneEvent(alex, advancement(display),
                Component.text("Alex has completed the challenge")));

        assertEquals("/advancement {\"player\":\"Alex\",\"key\":\"minecraft:challenges/arbalistic\","
                + "\"title\":\"advancements.arbalistic.title\",\"titleKey\":\"advancements.arbalistic.title\","
                + "\"description\":\"Kill five mobs with one shot\",\"icon\":\"minecraft:diamond\","
                + "\"frame\":\"challenge\"}", dashboard.next());
    }

    @Test
    void nothingIsSentThatTheGameDoesNotShow() throws InterruptedException {
        // Each event from here on is one the game would not show: cancelled chat, a missing or
        // blank death message, an advancement without a display, one that does not announce, one
        // without a message, then a death and an advancement in a world whose game rules hide
        // them.
        AsyncChatEvent cancelled = new AsyncChatEvent(alex, Component.text("secret"));
        cancelled.setCancelled(true);
        server.getPluginManager().callEvent(cancelled);
        server.getPluginManager().callEvent(new PlayerDeathEvent(steve, null));
        server.getPluginManager().callEvent(new PlayerDeathEvent(steve, Component.text(" ")));
        AdvancementDisplay quiet = new AdvancementDisplay(Component.text("t"), Component.text("d"), null,
                AdvancementDisplay.Frame.TASK, false);
        AdvancementDisplay loud = new AdvancementDisplay(Component.text("t"), Component.text("d"), null,
                AdvancementDisplay.Frame.TASK, true);
        server.getPluginManager().callEvent(new PlayerAdvancementDoneEvent(alex, advancement(null), Component.text("m")));
        server.getPluginManager().callEvent(new PlayerAdvancementDoneEvent(alex, advancement(quiet), Component.text("m")));
        server.getPluginManager().callEvent(new PlayerAdvancementDoneEvent(alex, advancement(loud), null));
        world.setGameRule(GameRule.SHOW_DEATH_MESSAGES, false);
        world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, false);
        server.getPluginManager().callEvent(new PlayerDeathEvent(steve, Component.text("Steve died")));
        server.getPluginManager().callEvent(new PlayerAdvancementDoneEvent(alex, advancement(loud), Component.text("m")));

        // Posts are asynchronous, so this last chat line serves as a marker: it must be the first
        // request the dashboard received, which holds only if none of the events above was sent.
        server.getPluginManager().callEvent(new AsyncChatEvent(steve, Component.text("after")));
        assertEquals("/chat {\"player\":\"Steve\",\"message\":\"after\"}", dashboard.next());
    }

    @Test
    void anUnreachableOrRefusingDashboardIsReportedOnce() throws Exception {
        // The dashboard is closed, so posts to its old uri fail to connect, while the second
        // server answers every request with HTTP 500.
        URI closed = dashboard.uri();
        dashboard.close();
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        refusing.start();
        try {
            for (URI uri : List.of(closed, URI.create("http://localhost:" + refusing.getAddress().getPort() + "/"))) {
                Server other = new Server();
                listenFor(other, uri);
                other.getPluginManager().callEvent(new AsyncChatEvent(alex, Component.text("hi")));
            }
            // The two failures can arrive in either order, so only one of each kind is checked
            // for; the short final poll must find no third report, since each failure is reported
            // once and not retried.
            List<String> reported = List.of(errors.poll(5, TimeUnit.SECONDS), errors.poll(5, TimeUnit.SECONDS));
            assertTrue(reported.contains("The dashboard refused the chat event: HTTP 500"), reported::toString);
            assertTrue(reported.stream().anyMatch(error -> error.startsWith("Could not send the chat event")));
            assertNull(errors.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            refusing.stop(0);
        }
    }
}
