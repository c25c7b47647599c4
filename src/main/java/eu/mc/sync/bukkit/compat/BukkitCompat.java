/*
 * Connects Paper and the shared McSyncCommon logic in both directions. A listener turns chat,
 * death and advancement events into plain-text model events. Static helpers send rendered
 * components to the online players whose names a predicate accepts. Incoming component text is
 * flattened through AdventureText, and outgoing text gets clickable links through ClickableLinks.
 * Optional API such as the two-argument translatable and advancement display details is probed
 * defensively, so its absence degrades the output instead of throwing.
 */
package eu.mc.sync.bukkit.compat;

import eu.mc.sync.bukkit.BukkitAdvancements;
import eu.mc.sync.bukkit.BukkitDeaths;
import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.chat.ChatEvent;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.lang.reflect.Method;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Server;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The Paper side of the adapter: everything that uses Adventure components and Paper-only events.
 */
public final class BukkitCompat {

    private BukkitCompat() {
    }

    /** The listener the Paper-only events route through. */
    public static Listener createListener(McSyncCommon common) {
        return new PaperListener(common);
    }

    /**
     * Sends a message, with its links clickable, to every online player the predicate accepts.
     */
    public static void broadcast(Server server, String message, Predicate<String> wants) {
        // The component is rendered once and the same instance goes to every accepted player.
        Component line = ClickableLinks.render(message);
        for (Player player : server.getOnlinePlayers()) {
            // The predicate is given the player's name, not the Player object.
            if (wants.test(player.getName())) {
                player.sendMessage(line);
            }
        }
    }

    /**
     * Shows a reply line whose click prefills the reply command to every online player the predicate accepts.
     * Always returns {@code true}.
     */
    public static boolean broadcastReply(Server server, String line, String suggestion, String detail, boolean translatable,
            Predicate<String> wants) {
        Component message = replyLine(line, suggestion, detail, translatable);
        for (Player player : server.getOnlinePlayers()) {
            if (wants.test(player.getName())) {
                player.sendMessage(message);
            }
        }
        return true;
    }

    /**
     * The line with clickable links, a click that suggests the reply command, and a hover showing the reply
     * prompt followed by the detail in gray.
     */
    static Component replyLine(String line, String suggestion, String detail, boolean translatable) {
        // The hover shows the prompt on the first line and the gray detail on the second.
        Component hover = Component.text()
                .append(replyPrompt(translatable))
                .append(Component.newline())
                .append(Component.text(detail, NamedTextColor.GRAY))
                .build();
        return Component.text()
                .append(ClickableLinks.render(line))
                .clickEvent(ClickEvent.suggestCommand(suggestion))
                .hoverEvent(HoverEvent.showText(hover))
                .build();
    }

    private static Component replyPrompt(boolean translatable) {
        // The field declared below is already set here, because static initialization completes
        // before any outside caller can reach this method.
        if (translatable && TRANSLATABLE_WITH_FALLBACK != null) {
            try {
                // Called reflectively because this overload may not exist at runtime. It receives
                // the translation key and the English fallback text.
                return (Component) TRANSLATABLE_WITH_FALLBACK.invoke(null, "mcsync.reply.hover",
                        "Click to reply");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // Falls back to the plain prompt below.
            }
        }
        return Component.text("Click to reply");
    }

    // Resolved once; null when Component has no translatable(String, String).
    private static final Method TRANSLATABLE_WITH_FALLBACK = translatableWithFallback();

    private static Method translatableWithFallback() {
        try {
            return Component.class.getMethod("translatable", String.class, String.class);
        } catch (NoSuchMethodException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Sends a JSON component to every online player the predicate accepts, and reports whether it parsed.
     */
    public static boolean sendComponent(Server server, String json, Predicate<String> wants) {
        Component component;
        try {
            // A malformed string or a missing Gson serializer both return false, and nothing is
            // sent.
            component = GsonComponentSerializer.gson().deserialize(json);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
        // A null parse result is likewise reported as not parsed, without sending.
        if (component == null) {
            return false;
        }
        for (Player player : server.getOnlinePlayers()) {
            if (wants.test(player.getName())) {
                player.sendMessage(component);
            }
        }
        return true;
    }

    /** Sends a message with every http/https link in it clickable. */
    public static void sendWithLinks(CommandSender sender, String line) {
        sender.sendMessage(ClickableLinks.render(line));
    }

    private static final class PaperListener implements Listener {

        private final McSyncCommon common;

        private PaperListener(McSyncCommon common) {
            this.common = common;
        }

        /**
         * MONITOR with ignoreCancelled means this runs after other listeners, and only for chat
         * that was not cancelled. AsyncChatEvent may fire off the server thread, so common.onChat
         * can be called from there too.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onChat(AsyncChatEvent event) {
            common.onChat(new ChatEvent(
                    event.getPlayer().getName(),
                    AdventureText.plain(event.message())));
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onDeath(PlayerDeathEvent event) {
            Component message = event.deathMessage();
            // The death message may be null. The null text is still handed to shownInGame to
            // decide visibility.
            String text = message == null ? null : AdventureText.plain(message);
            if (!BukkitDeaths.shownInGame(event, text)) {
                return;
            }
            // The translation key is forwarded only when the death message is translatable;
            // otherwise it is null.
            String key = message instanceof TranslatableComponent translatable ? translatable.key() : null;
            common.onDeath(new eu.mc.sync.logic.model.player.PlayerDeathEvent(
                    event.getEntity().getName(),
                    text,
                    BukkitDeaths.of(event.getEntity(), key)));
        }

        /**
         * Default priority and no ignoreCancelled, unlike the other handlers. Only advancements
         * that both announced and shownInGame accept are forwarded.
         */
        @EventHandler
        public void onAdvancement(PlayerAdvancementDoneEvent event) {
            if (!BukkitAdvancements.announced(event.getAdvancement())
                    || !BukkitAdvancements.shownInGame(event, event.getPlayer())) {
                return;
            }

            // The namespaced key string, such as "minecraft:story/mine_stone", is what every
            // forwarded event carries.
            String key = event.getAdvancement().getKey().toString();
            common.onAdvancement(advancement(event.getPlayer().getName(), key, event.getAdvancement()));
        }

        private static eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent advancement(
                String player, String key, Advancement advancement) {
            // Player name and key are always set; every later field is optional.
            eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent.Builder event =
                    eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent.builder(player, key);

            // The display details are optional; if they cannot be read, the event still goes out with its key.
            AdvancementDisplay display;
            try {
                display = advancement.getDisplay();
            } catch (LinkageError | RuntimeException ignored) {
                return event.build();
            }
            if (display == null) {
                return event.build();
            }

            // Builder calls run in order, so if the description fails after the title was read,
            // the title and title key stay set.
            try {
                Component title = display.title();
                Component description = display.description();
                event.title(AdventureText.plain(title))
                        .titleKey(translationKey(title))
                        .description(AdventureText.plain(description))
                        .descriptionKey(translationKey(description));
            } catch (LinkageError | RuntimeException ignored) {
                // Each piece is guarded separately so one failure does not drop the others.
            }
            try {
                ItemStack icon = display.icon();
                // The icon is recorded as its material's namespaced key, such as
                // "minecraft:diamond". A null icon records null.
                event.icon(icon == null ? null : icon.getType().getKey().toString());
            } catch (LinkageError | RuntimeException ignored) {
            }
            try {
                // Fully qualified because the platform's AdvancementDisplay shares its simple name
                // with Paper's type imported above.
                event.frame(eu.mc.sync.platform.AdvancementDisplay.frameName(display.frame()));
            } catch (LinkageError | RuntimeException ignored) {
            }
            return event.build();
        }

        private static String translationKey(Component component) {
            // Literal-text titles and descriptions yield null here. Only translatable ones carry a
            // key.
            return component instanceof TranslatableComponent translatable ? translatable.key() : null;
        }
    }
}
