// Stand-in for Bukkit's BukkitScheduler interface: delays and periods are in ticks, 20 to a second.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
	int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);
	void cancelTasks(Plugin plugin);
}
