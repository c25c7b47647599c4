/*
 * Splits a message at http and https links. The text between links goes through
 * AdventureText.legacy so its colour codes still apply. Each link becomes an aqua, underlined
 * component that opens the URL on click and shows it on hover. Each piece is a separate child, so
 * a colour code before a link does not carry over into the text after it.
 */
package eu.mc.sync.bukkit.compat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * Renders a message where every {@code http://} or {@code https://} link is clickable, while the rest
 * keeps its legacy colour codes.
 */
final class ClickableLinks {

    private static final Pattern URL = Pattern.compile("https?://\\S+");
    // Sentence punctuation that is never part of a link, trimmed off the match and sent out as text.
    private static final String TRAILING = ".,;:!?)]}\"'";

    private ClickableLinks() {
    }

    static Component render(String message) {
        if (message == null) {
            return Component.empty();
        }

        Matcher matcher = URL.matcher(message);
        // Without any link, the whole message is converted in one piece and no wrapper component
        // is built.
        if (!matcher.find()) {
            return AdventureText.legacy(message);
        }

        TextComponent.Builder builder = Component.text();
        int last = 0;
        // The find above already consumed the first match, so the matcher is rewound before the
        // loop.
        matcher.reset();
        while (matcher.find()) {
            String url = trimTrailing(matcher.group());
            builder.append(AdventureText.legacy(message.substring(last, matcher.start())));
            builder.append(link(url));
            last = matcher.start() + url.length();
        }
        builder.append(AdventureText.legacy(message.substring(last)));
        return builder.build();
    }

    private static Component link(String url) {
        return Component.text(url)
                .color(NamedTextColor.AQUA)
                .decorate(TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.openUrl(url))
                .hoverEvent(HoverEvent.showText(Component.text(url)));
    }

    private static String trimTrailing(String url) {
        int end = url.length();
        while (end > 0 && TRAILING.indexOf(url.charAt(end - 1)) >= 0) {
            end--;
        }
        return end == 0 ? url : url.substring(0, end);
    }
}
