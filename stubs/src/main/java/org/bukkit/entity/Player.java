// Stand-in for Bukkit's Player interface.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
	String getName();
	boolean hasPermission(String name);
}
