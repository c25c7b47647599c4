/* Stand-in for Paper's server (stubs/): holds the online players and the plugin manager. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public class Server {

    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager = new PluginManager();

    /** The host's part: a player joins in the given world. */
    public Player join(String name, World world) {
        Player player = new Player(name, world);
        players.add(player);
        return player;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
