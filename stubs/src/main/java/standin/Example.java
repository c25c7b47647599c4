/*
 * The example (stubs/), doing the host's part only: starts the stand-in dashboard on the
 * template's port and the stand-in server in the folder given as argument, loads the plug-in
 * through plugin.yml, and lets two players chat, die and earn an advancement. As a server does, it
 * shows each event that was not cancelled to the players, then waits for the dashboard.
 */
package standin;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.nio.file.Path;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Example <server folder>");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        try (Dashboard dashboard = new Dashboard(8765)) {
            Server server = new Server();
            JavaPluginLoader.load(server, Path.of(args[0]));
            World world = new World();
            Player alex = server.join("Alex", world);
            Player steve = server.join("Steve", world);

            Component link = Component.text("look at https://example.org/build", NamedTextColor.GREEN);
            happen(server, dashboard, new AsyncChatEvent(alex, link), Component.text("<Alex> ").append(link));
            Component hi = Component.text("nice!");
            happen(server, dashboard, new AsyncChatEvent(steve, hi), Component.text("<Steve> ").append(hi));

            steve.setKiller(alex);
            Component death = Component.translatable("death.attack.player",
                    Component.text("Steve"), Component.text("Alex"));
            happen(server, dashboard, new PlayerDeathEvent(steve, death), death);

            Component title = Component.translatable("advancements.story.mine_diamond.title");
            Advancement diamonds = new Advancement(NamespacedKey.minecraft("story/mine_diamond"),
                    new AdvancementDisplay(title, Component.translatable("advancements.story.mine_diamond.description"),
                            new ItemStack(Material.DIAMOND), AdvancementDisplay.Frame.TASK, true));
            Component earned = Component.translatable("chat.type.advancement.task", Component.text("Alex"), title);
            happen(server, dashboard, new PlayerAdvancementDoneEvent(alex, diamonds, earned), earned);
        }
    }

    private static void happen(Server server, Dashboard dashboard, Event event, Component shown)
            throws InterruptedException {
        // Chat events run here on the calling thread, not asynchronously as on a Paper server.
        server.getPluginManager().callEvent(event);
        // Unlike a server, this shows the message whatever the world's game rules say, and shows
        // the given component rather than the one the event carries.
        if (!(event instanceof Cancellable cancellable && cancellable.isCancelled())) {
            for (Player player : server.getOnlinePlayers()) {
                player.sendMessage(shown);
            }
        }
        if (dashboard.next() == null) {
            System.out.println("[dashboard got] nothing within five seconds");
        }
    }
}
