/*
 * Keeps the plugin's faction cache in step with players joining and quitting, routes chat from
 * faction-chat players to their faction only, and blocks same-faction melee and projectile damage
 * when friendlyFire is off. It works directly on the plugin's public collections and SQL helper,
 * so the cache filled on join is the one every command relies on.
 */
package me.wolf7115.dynamicfactions;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/*
 * Event listeners and such.
 */
public class DynamicFactionsPlayerListener implements Listener {
	
	private DynamicFactions plugin;
	
	/**
	 * Package-private; the plugin builds it during its own field initialisation.
	 */
	DynamicFactionsPlayerListener(DynamicFactions instance) {
        plugin = instance;
    }
	
	/*
	 * SQL checks...
	 */
	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerJoin(PlayerJoinEvent event) throws SQLException{
		Player p = event.getPlayer();
		String pname = p.getName();

		// Loads the joining player's membership into the cache; a SQLException is declared on the
		// handler and is not caught here.
		ResultSet set = plugin.sql.sqlQuery("SELECT * FROM dFactionsPlayers WHERE pname = '" + sqlEscape(pname) + "'");
		
		while(set.next()){
			plugin.players.put(pname, set.getString("faction"));
		}
		
		set.close();
		
		// Only members get the reminder, because the cache was filled just above.
		if(plugin.getBelongingFaction(p) != null){
			p.sendMessage(ChatColor.DARK_GREEN + "Use " + ChatColor.GOLD + "/fchat" + ChatColor.DARK_GREEN + " to toggle faction chat.");
		}
	}
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onPlayerChat(PlayerChatEvent event){
		Player p = event.getPlayer();
		String pname = p.getName();
		// At HIGHEST priority this runs after lower-priority handlers; cancelling the event stops
		// the normal public broadcast, so only faction members see the line.
		if(plugin.factionChat.contains(pname)){
			plugin.factionBroadcast(plugin.getBelongingFaction(p), ChatColor.WHITE + pname + ChatColor.DARK_GREEN + ": " + event.getMessage());
			event.setCancelled(true);
		}
	}
	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerQuit(PlayerQuitEvent event){
		Player p = event.getPlayer();
		String pname = p.getName();
		
		// The factionChat entry is kept, so the toggle is still on when the player reconnects.
		plugin.players.remove(pname);
		plugin.pendingInvites.remove(pname);
	}
	/*
	 * Escapes a value for use inside a quoted SQL string.
	 */
	private String sqlEscape(String value){
		if(value == null){
			return null;
		}
		// Same escaping as in the plugin class, e.g. O'Neil becomes O''Neil.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	@EventHandler(priority = EventPriority.NORMAL)
	public void onEntityDamage(EntityDamageEvent event){
		Entity e = event.getEntity();
		// Only entity-on-entity damage to a player is checked. For melee the attacker is the
		// damager; for projectiles it is the shooter. Damage is cancelled when both have the same
		// non-null cached faction, e.g. two members of Red while friendlyFire is false.
		if(event instanceof EntityDamageByEntityEvent){
			final EntityDamageByEntityEvent nEvent = (EntityDamageByEntityEvent) event;
			final EntityDamageEvent.DamageCause damagetype = nEvent.getCause();
			
			if(e instanceof Player){
				Player p = (Player) e;
				Player killer = null;
				if(damagetype == EntityDamageEvent.DamageCause.ENTITY_ATTACK){
					if(nEvent.getDamager() instanceof Player){
						killer = (Player) nEvent.getDamager();
						if(plugin.friendlyFire == false){
							if(plugin.getBelongingFaction(p) != null && plugin.getBelongingFaction(p).equals(plugin.getBelongingFaction(killer))){
								killer.sendMessage(ChatColor.DARK_RED + "Friendly fire is disabled!");
								event.setCancelled(true);
							}
						}
					}
				} else if(damagetype == EntityDamageEvent.DamageCause.PROJECTILE){
					if(nEvent.getDamager() instanceof Projectile && ((Projectile) nEvent.getDamager()).getShooter() instanceof Player){
						final Projectile projectile = (Projectile) nEvent.getDamager();
						killer = (Player) projectile.getShooter();
						if(plugin.friendlyFire == false){
							if(plugin.getBelongingFaction(p) != null && plugin.getBelongingFaction(p).equals(plugin.getBelongingFaction(killer))){
								killer.sendMessage(ChatColor.DARK_RED + "Friendly fire is disabled!");
								event.setCancelled(true);
							}
						}
					}
				}
			}
		}
	}
}
