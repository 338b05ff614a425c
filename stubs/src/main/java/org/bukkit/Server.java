// Bukkit API stand-in, written from its callers.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	PluginManager getPluginManager();
	BukkitScheduler getScheduler();
	Player[] getOnlinePlayers();
	List<World> getWorlds();
}
