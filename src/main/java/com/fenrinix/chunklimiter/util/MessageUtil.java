package com.fenrinix.chunklimiter.util;

import com.fenrinix.chunklimiter.config.ConfigManager;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;

/**
 * Turns the MiniMessage templates of config.yml into components and sends them to players.
 */
public final class MessageUtil {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private MessageUtil() {
    }

    public static Component format(String template) {
        // Tags in the template are parsed as formatting. An empty template gives an empty
        // component.
        return MINI_MESSAGE.deserialize(template);
    }

    /**
     * Each entry fills the tag named by its key, e.g. {@code <limit>}, with its value as plain
     * text, so a player name cannot add formatting.
     */
    public static Component format(String template, Map<String, String> placeholders) {
        TagResolver[] resolvers = placeholders.entrySet().stream()
                .map(e -> Placeholder.unparsed(e.getKey(), e.getValue()))
                .toArray(TagResolver[]::new);
        return MINI_MESSAGE.deserialize(template, resolvers);
    }

    public static void sendChat(Player player, Component message) {
        player.sendMessage(message);
    }

    public static void sendFeedback(Player player, Component message, ConfigManager.FeedbackType feedbackType) {
        // Every type other than ACTION_BAR, which today means CHAT, goes to chat.
        if (feedbackType == ConfigManager.FeedbackType.ACTION_BAR) {
            player.sendActionBar(message);
        } else {
            sendChat(player, message);
        }
    }
}
