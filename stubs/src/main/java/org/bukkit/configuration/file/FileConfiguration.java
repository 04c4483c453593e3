// Stand-in for Bukkit's FileConfiguration: YAML values over the defaults of the plugin's config.yml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> defaults = new LinkedHashMap<String, Object>();
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final FileConfigurationOptions options = new FileConfigurationOptions();

	public FileConfiguration(InputStream defaultsStream, File file) throws IOException{
		if(defaultsStream != null){
			putAll(defaults, new Yaml().load(defaultsStream));
		}
		if(file.exists()){
			try(Reader reader = new FileReader(file)){
				putAll(values, new Yaml().load(reader));
			}
		}
	}
	private static void putAll(Map<String, Object> into, Map<String, Object> from){
		if(from != null){
			into.putAll(from);
		}
	}
	/**
	 * Looks up top-level keys only; unlike Bukkit, a dotted path does not reach into nested
	 * sections.
	 */
	private Object get(String path){
		return values.containsKey(path) ? values.get(path) : defaults.get(path);
	}
	public String getString(String path){
		Object value = get(path);
		return value == null ? null : value.toString();
	}
	public boolean getBoolean(String path){
		return Boolean.TRUE.equals(get(path));
	}
	public FileConfigurationOptions options(){
		return options;
	}
	public void save(File file) throws IOException{
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		if(options.copyDefaults()){
			out.putAll(defaults);
		}
		out.putAll(values);
		file.getParentFile().mkdirs();
		DumperOptions dump = new DumperOptions();
		dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try(FileWriter writer = new FileWriter(file)){
			new Yaml(dump).dump(out, writer);
		}
	}
}
