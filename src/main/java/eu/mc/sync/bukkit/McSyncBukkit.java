/*
 * The plug-in class that Paper loads through plugin.yml: loads the config, and registers the
 * listener that reports to the dashboard the config names.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.config.FileConfig;
import eu.mc.sync.logic.McSyncCommon;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import org.bukkit.plugin.java.JavaPlugin;

public final class McSyncBukkit extends JavaPlugin {

    @Override
    public void onEnable() {
        McSyncCommon common;
        try {
            Properties config = FileConfig.load(new File(getDataFolder(), "mc-sync.properties").toPath(),
                    getLogger()::warning, getLogger()::info);
            common = new McSyncCommon(URI.create(config.getProperty("dashboard.url")), getLogger()::warning);
        } catch (IOException | RuntimeException e) {
            getLogger().severe("Could not load mc-sync.properties, so nothing is sent to the dashboard: " + e);
            return;
        }
        getServer().getPluginManager().registerEvents(BukkitCompat.createListener(common), this);
    }
}
