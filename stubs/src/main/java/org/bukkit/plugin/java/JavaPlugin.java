// Stand-in for Bukkit's JavaPlugin: the server hands it itself, its description and its data folder before onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Lacks Bukkit's getDataFolder, getLogger and saveDefaultConfig; the data folder given to init
 * serves only to locate config.yml.
 */
public abstract class JavaPlugin implements Plugin {
	private Server server;
	private PluginDescriptionFile description;
	private File configFile;
	private FileConfiguration config;

	public final void init(Server server, PluginDescriptionFile description, File dataFolder){
		this.server = server;
		this.description = description;
		this.configFile = new File(dataFolder, "config.yml");
	}
	public Server getServer(){
		return server;
	}
	public PluginDescriptionFile getDescription(){
		return description;
	}
	public FileConfiguration getConfig(){
		if(config == null){
			try{
				config = new FileConfiguration(getClass().getResourceAsStream("/config.yml"), configFile);
			} catch(IOException e){
				throw new IllegalStateException("Cannot load " + configFile, e);
			}
		}
		return config;
	}
	public void saveConfig(){
		try{
			getConfig().save(configFile);
		} catch(IOException e){
			Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not save config to " + configFile, e);
		}
	}
	public void onEnable(){
	}
	public void onDisable(){
	}
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		return false;
	}
}
