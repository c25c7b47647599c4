/*
 * Converts between Adventure components and strings: components become plain text, and legacy
 * section-sign text becomes a component. The library serializers are preferred; once one fails to
 * link, a per-serializer flag switches that direction to a manual conversion for the rest of the
 * run. The flags are volatile so a switch made on one thread is seen by all. A racing thread may
 * simply try the serializer once more and catch the same error.
 */
package eu.mc.sync.bukkit.compat;

import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * The Adventure serializers, each behind a lazily-initialized nested holder class. If a serializer
 * cannot be linked, the resulting {@link LinkageError} is remembered and a manual conversion is used
 * from then on.
 */
final class AdventureText {

    /**
     * Matches a section sign followed by a colour, format, reset or hex-marker letter, in either
     * case. Only the fallback uses it, to strip codes rather than apply them.
     */
    private static final Pattern LEGACY_CODE = Pattern.compile("(?i)§[0-9a-fk-orx]");

    private static volatile boolean plainMissing;
    private static volatile boolean legacyMissing;

    private AdventureText() {
    }

    static String plain(Component component) {
        if (!plainMissing) {
            try {
                // The first use of Plain initializes its holder class, so a missing serializer
                // shows up here as a catchable LinkageError instead of when AdventureText itself
                // loads.
                return Plain.SERIALIZER.serialize(component);
            } catch (LinkageError ignored) {
                plainMissing = true;
            }
        }
        return flatten(component, new StringBuilder()).toString();
    }

    static Component legacy(String text) {
        if (!legacyMissing) {
            try {
                return Legacy.SERIALIZER.deserialize(text);
            } catch (LinkageError ignored) {
                legacyMissing = true;
            }
        }
        // Formatting is lost on this path: "§aHi" becomes the unstyled text "Hi".
        return Component.text(LEGACY_CODE.matcher(text).replaceAll(""));
    }

    /**
     * Depth-first, with a node's own text before its children's: text "A" with children text "B"
     * and translatable "k" gives "ABk". Translatables add their key, not translated text. Other
     * component types add only their children's text. The builder passed in is appended to and
     * returned.
     */
    static StringBuilder flatten(Component component, StringBuilder out) {
        if (component instanceof TextComponent text) {
            out.append(text.content());
        } else if (component instanceof TranslatableComponent translatable) {
            out.append(translatable.key());
        }
        for (Component child : component.children()) {
            flatten(child, out);
        }
        return out;
    }

    private static final class Plain {
        static final PlainTextComponentSerializer SERIALIZER = PlainTextComponentSerializer.plainText();
    }

    private static final class Legacy {
        static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.legacySection();
    }
}
