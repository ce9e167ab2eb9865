// Stand-in for Paper's org.bukkit.entity.Player: an online player, whose messages the server prints.
package org.bukkit.entity;

import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {
    private final Set<String> permissions;
    private final Consumer<String> out;
    private Location location;

    public Player(String name, Set<String> permissions, Location location, Consumer<String> out) {
        super(idOf(name), name, true);
        this.permissions = permissions;
        this.location = location;
        this.out = out;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only names granted at join count; Bukkit also applies operator status and plugin.yml
        // permission defaults.
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        out.accept("[chat -> " + getName() + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void sendActionBar(Component message) {
        out.accept("[action bar -> " + getName() + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location location) {
        // Fires no PlayerTeleportEvent, unlike Bukkit.
        this.location = location;
    }
}
