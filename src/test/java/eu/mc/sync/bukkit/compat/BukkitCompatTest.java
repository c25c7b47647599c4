/*
 * Checks BukkitCompat's message helpers against joined players that record what they receive:
 * broadcasts that turn URLs into clickable links, reply lines with a suggested command and hover
 * text, raw JSON components, and links sent to one player. Each test reads the recorded Components
 * and compares their plain text, colours and click or hover events.
 */
package eu.mc.sync.bukkit.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class BukkitCompatTest {

    /**
     * JUnit makes a new instance for each test, so Alex and Steve start every test with nothing
     * received; the name predicate given to each helper picks which of them get the message.
     */
    private final Server server = new Server();
    private final Player alex = server.join("Alex", new World());
    private final Player steve = server.join("Steve", new World());

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Test
    void broadcastMakesLinksClickableForAcceptedPlayersOnly() {
        // The predicate accepts only Alex, so Steve must get nothing; the text before the link
        // must come out green in the first child, and the link must be the second child.
        BukkitCompat.broadcast(server, "§aSee https://example.org/map, then", "Alex"::equals);

        Component line = alex.received().get(0);
        assertEquals("See https://example.org/map, then", plain(line));
        assertEquals(NamedTextColor.GREEN, line.children().get(0).color());
        Component link = line.children().get(1);
        assertEquals("https://example.org/map", plain(link));
        assertEquals(NamedTextColor.AQUA, link.color());
        assertTrue(link.hasDecoration(TextDecoration.UNDERLINED));
        assertEquals(ClickEvent.openUrl("https://example.org/map"), link.clickEvent());
        assertTrue(steve.received().isEmpty());
    }

    @Test
    void broadcastReplySuggestsTheCommandAndShowsPromptAndDetail() {
        // The helper must return true; in the hover text the first child is the translatable
        // prompt with its fallback and the third child the grey detail.
        assertTrue(BukkitCompat.broadcastReply(server, "Bob: hi", "/reply Bob ", "from the dashboard", true,
                name -> true));

        Component line = steve.received().get(0);
        assertEquals("Bob: hi", plain(line));
        assertEquals(ClickEvent.suggestCommand("/reply Bob "), line.clickEvent());
        Component hover = (Component) line.hoverEvent().value();
        assertEquals(HoverEvent.Action.SHOW_TEXT, line.hoverEvent().action());
        assertEquals(Component.translatable("mcsync.reply.hover", "Click to reply"), hover.children().get(0));
        assertEquals(Component.text("from the dashboard", NamedTextColor.GRAY), hover.children().get(2));
    }

    @Test
    void sendComponentSendsParsedJsonAndRefusesMalformedJson() {
        assertTrue(BukkitCompat.sendComponent(server, "{\"text\":\"Hi\",\"color\":\"red\"}", "Steve"::equals));
        assertEquals(List.of(Component.text("Hi", NamedTextColor.RED)), steve.received());

        // Truncated JSON must return false and reach no one, so Steve still holds only the first
        // message.
        assertFalse(BukkitCompat.sendComponent(server, "{\"text\":", name -> true));
        assertTrue(alex.received().isEmpty());
        assertEquals(1, steve.received().size());
    }

    @Test
    void sendWithLinksSendsToTheOneSender() {
        BukkitCompat.sendWithLinks(alex, "Docs: http://localhost/docs");

        Component link = alex.received().get(0).children().get(1);
        assertEquals(ClickEvent.openUrl("http://localhost/docs"), link.clickEvent());
        assertTrue(steve.received().isEmpty());
    }
}
