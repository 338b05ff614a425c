// Bukkit API stand-in, written from its callers.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
	int scheduleSyncDelayedTask(Plugin plugin, Runnable task);
	int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);
}
