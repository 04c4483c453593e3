/*
 * Keeps player factions in two SQL tables and caches each online player's faction in memory for
 * commands, chat and damage checks. onEnable loads the config, builds the SQL helper, registers
 * the listener, creates any missing table, then calls onReload to fill the cache and starts an
 * async connection refresh. onCommand dispatches /factions subcommands by argument count to the
 * create, invite, accept, kick, passowner and leave methods. Those methods write the tables and
 * update the players, pendingInvites and factionChat collections together. Leadership is read from
 * the dFactions table by hasOwnership, while membership is read from the players map by
 * getBelongingFaction.
 */
package me.wolf7115.dynamicfactions;

import couk.Adamki11s.Exceptions.MultipleUpdatePackageException;
import couk.Adamki11s.SQL.SyncSQL;
import couk.Adamki11s.Updates.UpdatePackage;
import couk.Adamki11s.Updates.UpdateService;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class DynamicFactions extends JavaPlugin { 
	/**
	 * Shared server logger; logMessage prefixes each line with the plugin name and version.
	 */
	Logger logger = Logger.getLogger("Minecraft");
	
	
	/**
	 * Built during field initialisation with this plugin, so it reads sql, players,
	 * pendingInvites, factionChat and friendlyFire directly; it is registered in onEnable.
	 */
	private DynamicFactionsPlayerListener playerListener = new DynamicFactionsPlayerListener(this);
	
	UpdatePackage pack;
	
	FileConfiguration config;
	
	/**
	 * Replaced in onEnable by a helper built from the config values, before any query runs.
	 */
	SyncSQL sql = new SyncSQL(null, null, null, null);

	/**
	 * Filled on join and by onReload, and emptied per player on quit; getBelongingFaction treats a
	 * missing key as no faction.
	 */
	public HashMap<String, String> players = new HashMap<String, String>(); //Indexes a player to its faction.
	/**
	 * Keyed by invitee name with the faction as value, so a newer invite replaces an older one;
	 * entries go on accept, on quit, or when that faction is disbanded.
	 */
	public HashMap<String, String> pendingInvites = new HashMap<String, String>(); //Saves a player's invites.
	public ArrayList<String> factionChat = new ArrayList<String>(); //Players in faction chat.
	public ArrayList<String> npcList = new ArrayList<String>(); //Names of NPCs.
	
	/**
	 * Read from the config in onReload; when false, the listener cancels melee and projectile
	 * damage between players of the same cached faction.
	 */
	public boolean friendlyFire;
 
	public void onEnable(){
		
		logMessage("Loading plugin...");
		
		try{
			this.config = getConfig(); //Loads or generates a config file for the plugin.
		} catch (Exception e){
			e.printStackTrace();
		}
		
		// copyDefaults followed by saveConfig writes any default values missing from the file back
		// to disk.
		config.options().copyDefaults(true);
		saveConfig();
		
		// The helper is built from the four config strings and initialised here, before the
		// listener is registered and before any table check or query.
		sql = new SyncSQL(config.getString("sqlHost"), config.getString("sqlDatabase"), config.getString("sqlUsername"), config.getString("sqlPassword"));
		sql.initialise();
		
		Bukkit.getServer().getPluginManager().registerEvents(playerListener, this);
		
		//Registers the plugin with the update service.
		updatePackage();
		
		//Basic checks.
		if(config.getString("sqlHost") == null){
			logMessage("YOU MUST set your SQl information in the config.");
		}
		// A table is created only when doesTableExist reports it missing; faction is the primary
		// key of dFactions and pname of dFactionsPlayers, so a player has at most one membership
		// row.
		if(!sql.doesTableExist("dFactions")){
			logMessage("Factions table does not exist. Creating table...");
			sql.standardQuery("CREATE TABLE dFactions (`faction` VARCHAR( 255 ) NOT NULL ," +
					 "`leader` VARCHAR( 255 ) NOT NULL ," +
					 "`rank` INT NOT NULL ," +
					 "PRIMARY KEY ( `faction` )" +
					") ENGINE = MYISAM ;");
			logMessage("Factions table created.");
		} else{
			logMessage("Factions table found!");
		}
		
		if(!sql.doesTableExist("dFactionsPlayers")){
			logMessage("Players table does not exist. Creating table...");
			sql.standardQuery("CREATE TABLE dFactionsPlayers (`pname` VARCHAR( 255 ) NOT NULL ," +
								 "`faction` VARCHAR( 255 ) NOT NULL ," +
								 "PRIMARY KEY ( `pname` )" +
								") ENGINE = MYISAM ;");
			logMessage("Players table created.");
		} else{
			logMessage("Players table found!");
		}
		 
		// This runs after both tables exist. It also covers players who are already online when
		// the plugin is enabled, since they get no join event.
		onReload(); //Gets friendlyFire setting, also pulls all online player's factions.
		
		logMessage("Friendly Fire = " + this.friendlyFire);
		
		sqlRefreshTimer();

		logMessage("Plugin loaded.");
	}
	public void onDisable(){

		
		// Cancels the connection refresh task that sqlRefreshTimer scheduled.
		getServer().getScheduler().cancelTasks(this);
		
		players.clear();
		pendingInvites.clear();
		
		logMessage("Unloaded successfully.");
		
	}
	/**
	 * Builds a package that downloads updates automatically into plugins/DynamicFactions.jar
	 * without reloading, then registers it; a MultipleUpdatePackageException is printed and
	 * logged, and enabling continues.
	 */
	public void updatePackage(){
		String websiteURL = "http://dev.bukkit.org/server-mods/dynamic-factions/";
		boolean autoDownloadUpdates = true;
		boolean reloadAfterUpdate = false;
		File downloadLocation = new File("plugins" + File.separator + "DynamicFactions.jar");
		
		pack = new UpdatePackage(
				this,
				websiteURL, 
				autoDownloadUpdates, 
				reloadAfterUpdate, 
				downloadLocation);  
		try {
			UpdateService.registerUpdateService(pack);
			logMessage("Update package registered!");
		} catch (MultipleUpdatePackageException e) {
			// Duplicate
			e.printStackTrace();
			logMessage("Update package failed to register!");
		}
	}
	/*
	 *  Periodically refreshes the SQL connection.
	 *  First run after 2400 ticks, then repeats every 4800 ticks.
	 */
	public void sqlRefreshTimer(){
		// The task runs off the main server thread and only calls refreshConnection; at 20 ticks
		// per second, 2400 and 4800 ticks are 2 and 4 minutes.
		getServer().getScheduler().scheduleAsyncRepeatingTask(this, new Runnable(){
            public void run() {
                sql.refreshConnection();
            }
        }, 2400L, 4800L);
	}
	/**
	 * Rereads friendlyFire, then selects each online player's row and caches its faction; a player
	 * with no row keeps whatever the map already holds.
	 */
	public void onReload(){
		this.friendlyFire = config.getBoolean("friendlyFire");
		
		for(Player onlinePlayer : getServer().getOnlinePlayers()){
			String pname = onlinePlayer.getName();
			
			try {
				// Names are escaped before quoting, e.g. O'Neil is sent as 'O''Neil'.
				ResultSet set = sql.sqlQuery("SELECT * FROM dFactionsPlayers WHERE pname = '" + sqlEscape(pname) + "'");
				while(set.next()){
					players.put(pname, set.getString("faction"));
				}
				
				set.close();
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Builds "[name] vversion: msg" from the plugin description.
	 */
	public void logMessage(String msg){
        PluginDescriptionFile pdfFile = getDescription();
        logger.info("[" + pdfFile.getName() + "] v" + pdfFile.getVersion() + ": " + msg);
	}
	/**
	 * Always returns true, so Bukkit never prints the command's usage text. Senders who are not
	 * players only get a log line. /factions needs the creation or player permission; without
	 * either, nothing is sent.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){	
		if(sender instanceof Player){
			
			//Executes only if the sender is a player.
			Player p = (Player) sender;
			
			if(cmd.getName().equalsIgnoreCase("factions") && (p.hasPermission("dynamic_factions.creation") || p.hasPermission("dynamic_factions.player"))){
				String pname = p.getName();

				// No argument shows help. One argument handles accept and leave and prints usage
				// for subcommands that need a name. Two arguments run create, invite, kick or
				// passowner. For example, "/factions kick Bob" reaches kickFromFaction only if the
				// sender leads their faction.
				if(args.length == 0){
					factionsHelp(p);
				} else if(args.length == 1){
					// Without the creation permission, a bare create falls through to the final
					// else and shows help.
					if(args[0].equalsIgnoreCase("create") && p.hasPermission("dynamic_factions.creation")){
						p.sendMessage(ChatColor.DARK_RED + "Need faction name!");
						p.sendMessage(ChatColor.DARK_RED + "/factions create (name)");
					} else if(args[0].equalsIgnoreCase("accept")){
						if(pendingInvites.containsKey(pname)){
							joinFaction(p, pendingInvites.get(pname));
						} else{ p.sendMessage(ChatColor.DARK_RED + "No pending faction invites!"); }
						
					} else if(args[0].equalsIgnoreCase("invite")){
						p.sendMessage(ChatColor.DARK_RED + "Need player name!");
						p.sendMessage(ChatColor.DARK_RED + "/factions invite (name)");
					} else if(args[0].equalsIgnoreCase("kick")){
						p.sendMessage(ChatColor.DARK_RED + "Need player name!");
						p.sendMessage(ChatColor.DARK_RED + "/factions kick (name)");
					} else if(args[0].equalsIgnoreCase("passowner")){
						p.sendMessage(ChatColor.DARK_RED + "Need player name!");
						p.sendMessage(ChatColor.DARK_RED + "/factions passowner (name)");
					} else if(args[0].equalsIgnoreCase("leave")){
						// A leader who leaves disbands the whole faction, because the dFactions
						// row still names them as leader.
						if(getBelongingFaction(p) != null){
							if(hasOwnership(p, getBelongingFaction(p))){
								disbandFaction(p, getBelongingFaction(p));
							} else{
								leaveFaction(p, getBelongingFaction(p));
							}
						} else{
							p.sendMessage(ChatColor.DARK_RED + "You are not in a faction!");
						}
					} else{
						factionsHelp(p);
					}	
				} else if(args.length == 2){
					if(args[0].equalsIgnoreCase("create")){
						createFaction(p, args[1]);
					} else if(args[0].equalsIgnoreCase("invite")){
						// With no faction, null is passed on; hasOwnership then returns false, so
						// the sender is told only the leader may invite, provided the invitee is
						// online.
						inviteToFaction(p, args[1], getBelongingFaction(p));
					} else if(args[0].equalsIgnoreCase("kick")){
						if(getBelongingFaction(p) != null){
							if(hasOwnership(p, getBelongingFaction(p))){
								kickFromFaction(p, args[1], getBelongingFaction(p));
							} else{
								p.sendMessage(ChatColor.DARK_RED + "Only the leader can kick from the faction!");
							}
						} else{
							p.sendMessage(ChatColor.DARK_RED + "You are not in a faction!");
						}
					} else if(args[0].equalsIgnoreCase("passowner")){
						// Non-leaders and players with no faction get no reply here.
						if(getBelongingFaction(p) != null){
							if(hasOwnership(p, getBelongingFaction(p))){
								passOwner(p, args[1], getBelongingFaction(p));
							}
						}
					} else{
						factionsHelp(p);
					}
				} else{
					factionsHelp(p);
				}
			} else if(cmd.getName().equalsIgnoreCase("fchat")){
				if(getBelongingFaction(p) != null){
					String pname = p.getName();
					
					// Only members can toggle. leaveFaction, kickFromFaction and disbandFaction
					// remove the name from this list themselves.
					if(factionChat.contains(pname)){
						factionChat.remove(pname);
						p.sendMessage(ChatColor.DARK_GREEN + "Now leaving Faction Chat.");
					} else{
						factionChat.add(pname);
						p.sendMessage(ChatColor.DARK_GREEN + "Now entering Faction Chat.");
					}
				} else{
					p.sendMessage(ChatColor.DARK_RED + "You do not belong to any faction.");
				}
			}
		} else{
			logMessage("Commands can only be used in-game.");
		}
		return true;
	}
	/**
	 * Which lines are shown depends on the cached membership and, for members, on a hasOwnership
	 * query against the table.
	 */
	public void factionsHelp(Player p){
		p.sendMessage(ChatColor.DARK_GREEN + "======DYNAMIC FACTIONS======");
		
		if(getBelongingFaction(p) == null){
			if(p.hasPermission("dynamic_factions.creation")){
				p.sendMessage(ChatColor.DARK_GREEN + "/factions accept" + ChatColor.GOLD + " Accept a pending invite.");
				p.sendMessage(ChatColor.DARK_GREEN + "/factions create (name)" + ChatColor.GOLD + " Creates a faction.");
			} else{
				p.sendMessage(ChatColor.DARK_GREEN + "/factions accept" + ChatColor.GOLD + " Accept a pending invite.");
			}
		} else{
			p.sendMessage(ChatColor.DARK_GREEN + "/fchat" + ChatColor.GOLD + " Toggles faction chat.");
			if(hasOwnership(p, getBelongingFaction(p))){
				p.sendMessage(ChatColor.DARK_GREEN + "/factions invite (name)" + ChatColor.GOLD + " Invites the player to the faction.");                         
				p.sendMessage(ChatColor.DARK_GREEN + "/factions passowner (name)" + ChatColor.GOLD + " Sets the owner of the faction.");
				p.sendMessage(ChatColor.DARK_GREEN + "/factions leave" + ChatColor.GOLD + " Disbands the faction.");
			} else{
				p.sendMessage(ChatColor.DARK_GREEN + "/factions leave" + ChatColor.GOLD + " Leave your faction.");
			}
		}
		if(p.hasPermission("dynamic_factions.admin")){
			p.sendMessage(ChatColor.DARK_RED + "There are currently no admin abilities. Those are coming soon.");
		}
		p.sendMessage(ChatColor.DARK_GREEN + "===========================");
	}
	/**
	 * Sends the message to each online player whose cached faction equals factionname exactly, the
	 * sender included; a null factionname matches nobody.
	 */
	public void factionBroadcast(String factionname, String msg){
		for(Player onlinePlayer : getServer().getOnlinePlayers()){
			if(players.containsKey(onlinePlayer.getName())){
				if(players.get(onlinePlayer.getName()).equals(factionname)){
					onlinePlayer.sendMessage(ChatColor.DARK_GREEN + "[FACTION] " + msg);
				}
			}
		}
	}
	/**
	 * Requires that no faction of that name exists in dFactions. The new faction starts at rank 0.
	 * The cache is updated so getBelongingFaction agrees at once.
	 */
	public void createFaction(Player p, String factionname){
		String pname = p.getName();
		try {
			// Existence is checked against the table, so a name stays taken even while all of its
			// members are offline.
			ResultSet set = sql.sqlQuery("SELECT * FROM dFactions WHERE faction = '" + sqlEscape(factionname) + "'");
			
			if(!set.next()){
				if(getBelongingFaction(p) == null){
					// The leader also gets a member row, so onReload and joins find their faction.
					sql.standardQuery("INSERT INTO dFactions (faction, leader, rank) values ('" + sqlEscape(factionname) + "', '" + sqlEscape(pname) + "', '0');");
					sql.standardQuery("INSERT INTO dFactionsPlayers (pname, faction) values ('" + sqlEscape(pname) + "', '" + sqlEscape(factionname) + "');");
					
					players.put(p.getName(), factionname);

					p.sendMessage(ChatColor.DARK_GREEN + "Faction '" + factionname + "' created.");
				} else{
					p.sendMessage(ChatColor.DARK_RED + "You are already in a faction!");
				}
			} else{
				p.sendMessage(ChatColor.DARK_RED + "The faction " + factionname + " already exists!");
			}
			set.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The broadcast comes before the cache is cleared so that members still receive it. Only
	 * online players lose their cache and chat entries here; offline members lose their rows to
	 * the DELETE and find nothing on their next join. Invites naming this faction are dropped
	 * through the map's value view.
	 */
	public void disbandFaction(Player p, String factionname){
		if(hasOwnership(p, factionname)){
			factionBroadcast(factionname, factionname + " was disbanded by " + p.getName() + ".");
			for(Player onlinePlayer : getServer().getOnlinePlayers()){
				if(getBelongingFaction(onlinePlayer) != null && getBelongingFaction(onlinePlayer).equals(factionname)){
					players.remove(onlinePlayer.getName());
					factionChat.remove(onlinePlayer.getName());
				}
			}
			pendingInvites.values().removeIf(factionname::equals);
			sql.standardQuery("DELETE FROM dFactions WHERE faction = '" + sqlEscape(factionname) + "'");
			sql.standardQuery("DELETE FROM dFactionsPlayers WHERE faction = '" + sqlEscape(factionname) + "'");
		} else{
			p.sendMessage(ChatColor.DARK_RED + "You are not the owner of " + factionname + "!");
		}
	}
	/**
	 * Requires an entry in pendingInvites for the player, which onCommand checks with containsKey
	 * before calling. The row stores the invite value and the cache stores the argument; from
	 * onCommand the two are the same string.
	 */
	public void joinFaction(Player p, String factionname){
		String pname = p.getName();
		if(getBelongingFaction(p) == null){
			if(pendingInvites.get(pname).equalsIgnoreCase(factionname)){
				sql.standardQuery("INSERT INTO dFactionsPlayers (pname, faction) values ('" + sqlEscape(pname) + "', '" + sqlEscape(pendingInvites.get(pname)) + "');");
				
				players.put(pname, factionname);
				pendingInvites.remove(pname);
				
				factionBroadcast(factionname, pname + " has joined the faction.");
			} else{
				p.sendMessage(ChatColor.DARK_RED + "No pending invites from " + factionname + ".");
			}
		} else{
			p.sendMessage(ChatColor.DARK_RED + "You are already in faction '" + getBelongingFaction(p) + "'.");
		}
	}
	/**
	 * Finds the invitee by case-insensitive name among online players, and the last match wins.
	 * The invite is keyed by the invitee's exact name so that accept finds it. A player already in
	 * a faction can still be invited, but joinFaction refuses them at accept time.
	 */
	public void inviteToFaction(Player inviter, String inviteename, String factionname){
		Player invitee = null;
		for(Player onlinePlayer : getServer().getOnlinePlayers()){
			if(onlinePlayer.getName().equalsIgnoreCase(inviteename)){
				invitee = onlinePlayer;
			}
		}
		if(invitee != null){
			if(hasOwnership(inviter, factionname)){
				invitee.sendMessage(ChatColor.DARK_GREEN + "You have been invited to join the " + ChatColor.GOLD + factionname + ChatColor.DARK_GREEN + " faction!");
				invitee.sendMessage(ChatColor.DARK_GREEN + "Use " + ChatColor.GOLD + "/factions accept" + ChatColor.DARK_GREEN + " to accept the invite.");
				pendingInvites.put(invitee.getName(), factionname);
			} else {
				inviter.sendMessage(ChatColor.DARK_RED + "Only the faction leader may invite people.");
			}
		} else{
			inviter.sendMessage(ChatColor.DARK_RED + inviteename + " is not online.");
		}
	}
	/**
	 * If the kicker is not the leader or the target is in another faction, nothing happens and no
	 * message is sent. The broadcast goes out before the removal, so the kicked player sees it
	 * too.
	 */
	public void kickFromFaction(Player kicker, String kickeename, String factionname){
		Player kickee = null;
		for(Player onlinePlayer : getServer().getOnlinePlayers()){
			if(onlinePlayer.getName().equalsIgnoreCase(kickeename)){
				kickee = onlinePlayer;
			}
		}
		if(kickee != null){
			String kickername = kicker.getName();
			if(hasOwnership(kicker, factionname) && getBelongingFaction(kickee) != null && getBelongingFaction(kickee).equals(factionname)){
				factionBroadcast(factionname, kickeename + " has been removed from the faction by " + kickername + ".");
				sql.standardQuery("DELETE FROM dFactionsPlayers WHERE pname = '" + sqlEscape(kickee.getName()) + "'");
				players.remove(kickee.getName());
				factionChat.remove(kickee.getName());
			}
		} else{
			kicker.sendMessage(ChatColor.DARK_RED + kickeename + " is not online.");
		}
	}
	/**
	 * Only the dFactions leader column changes; both players keep their member rows and cache
	 * entries, so the old leader becomes an ordinary member. A target with no faction also gets
	 * the "another faction" reply.
	 */
	public void passOwner(Player passer, String passeename, String factionname){
		if(hasOwnership(passer, factionname)){
			Player passee = null;
			for(Player onlinePlayer : getServer().getOnlinePlayers()){
				if(onlinePlayer.getName().equalsIgnoreCase(passeename)){
					passee = onlinePlayer;
				}
			}
			if(passee != null){
				if(getBelongingFaction(passee) != null && getBelongingFaction(passee).equals(players.get(passer.getName()))){
					sql.standardQuery("UPDATE dFactions SET leader = '" + sqlEscape(passee.getName()) + "' WHERE faction = '" + sqlEscape(factionname) + "'");
					factionBroadcast(factionname, passeename + " is now the leader of the faction.");
				} else{
					passer.sendMessage(ChatColor.DARK_RED + passeename + " is in another faction.");
				}
			} else{
				passer.sendMessage(ChatColor.DARK_RED + passeename + " is not online.");
			}
		} else{
			passer.sendMessage(ChatColor.DARK_RED + "Only the faction leader can pass ownership.");
		}
	}
	/**
	 * The broadcast is sent before the cache entry is removed, so the leaving player sees it too.
	 */
	public void leaveFaction(Player p, String factionname){
		String pname = p.getName();
		if(getBelongingFaction(p) != null){
			factionBroadcast(getBelongingFaction(p), pname + " has left the faction.");
			sql.standardQuery("DELETE FROM dFactionsPlayers WHERE pname = '" + sqlEscape(pname) + "'");
			players.remove(pname);
			factionChat.remove(pname);
		} else{
			p.sendMessage(ChatColor.DARK_RED + "You are not in a faction.");
		}
	}
	/**
	 * Scans every dFactions row and compares leader and faction exactly. A SQLException is printed
	 * and counts as not leader, and a null factionname matches no row. Each call is a full-table
	 * query.
	 */
	public boolean hasOwnership(Player p, String factionname){
		String pname = p.getName();
		boolean leader = false;
		
		try {
			ResultSet set = sql.sqlQuery("SELECT * FROM dFactions");
			
			while(set.next()){
				if(set.getString("leader").equals(pname)){
					if(set.getString("faction").equals(factionname)){
						leader = true;
					}
				}
			}
			set.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return leader;
	}
	/**
	 * Reads only the cache, so a player who has no cached entry counts as factionless even if a
	 * table row exists.
	 */
	public String getBelongingFaction(Player p){
		String pname = p.getName();
		
		if(players.containsKey(pname)){
			return players.get(pname);
		} else{
			return null;
		}
		
	}
	/**
	 * Each call appends the eight names again, so calling it more than once leaves duplicates.
	 */
	public void addToNpcList(){
		npcList.add("Magmite");
		npcList.add("Auga");
		npcList.add("Aero");
		npcList.add("Albero");
		npcList.add("Glaci");
		npcList.add("Terra");
		npcList.add("Commonwealth");
		npcList.add("YarrImaPirate");
	}
	/*
	 * Escapes a value for use inside a quoted SQL string.
	 */
	private String sqlEscape(String value){
		if(value == null){
			return null;
		}
		// Backslashes are doubled first, then single quotes, e.g. a\'b becomes a\\''b; null is
		// returned as is and then appears as the text null when concatenated.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
