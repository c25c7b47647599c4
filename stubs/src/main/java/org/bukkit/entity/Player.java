/*
 * Stand-in for Paper's player (stubs/): records and prints, as plain text, each component sent to
 * it, and has a world and a killer.
 */
package org.bukkit.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;
    private final World world;
    private final List<Component> received = new CopyOnWriteArrayList<>();
    private Player killer;

    public Player(String name, World world) {
        this.name = name;
        this.world = world;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(Component message) {
        received.add(message);
        System.out.println("[" + name + " sees] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** The host's part: every component sent to this player, in order. */
    public List<Component> received() {
        return received;
    }

    public World getWorld() {
        return world;
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
