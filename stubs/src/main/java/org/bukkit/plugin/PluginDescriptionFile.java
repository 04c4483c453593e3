// Stand-in for Bukkit's PluginDescriptionFile: what plugin.yml says of the plugin.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
	private final Map<String, Object> yml;

	public PluginDescriptionFile(InputStream stream){
		yml = new Yaml().load(stream);
	}
	public String getName(){
		// A missing key gives the text "null"; Bukkit rejects a plugin.yml that lacks name,
		// version or main.
		return String.valueOf(yml.get("name"));
	}
	public String getVersion(){
		return String.valueOf(yml.get("version"));
	}
	public String getMain(){
		return String.valueOf(yml.get("main"));
	}
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCommands(){
		Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) yml.get("commands");
		return commands == null ? new HashMap<String, Map<String, Object>>() : commands;
	}
}
