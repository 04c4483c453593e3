// Stand-in for Bukkit's CommandSender interface.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);
}
