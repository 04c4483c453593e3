// Stand-in for Bukkit's PlayerChatEvent: a cancelled message is not sent to the other players.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChatEvent extends PlayerEvent {
	private final String message;
	private boolean cancelled;

	public PlayerChatEvent(Player player, String message){
		super(player);
		this.message = message;
	}
	public String getMessage(){
		return message;
	}
	public boolean isCancelled(){
		return cancelled;
	}
	public void setCancelled(boolean cancel){
		cancelled = cancel;
	}
}
