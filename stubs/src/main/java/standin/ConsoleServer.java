// Stand-in for a Minecraft server running Bukkit, with no world and no network. It loads the
// plugin that plugin.yml on the class path names, as a real server does, and turns lines typed on
// its console into players, commands, chat and damage (see README.md).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class ConsoleServer implements Server, PluginManager, BukkitScheduler {
	private record Handler(Listener listener, Method method, EventPriority priority){
	}

	private final Logger logger = Logger.getLogger("Minecraft");
	private final Map<String, StandInPlayer> online = new LinkedHashMap<String, StandInPlayer>();
	private final List<Handler> handlers = new ArrayList<Handler>();
	/**
	 * Runs every scheduled task on one daemon thread, whereas Bukkit's async tasks share a thread
	 * pool.
	 */
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "Scheduler");
		thread.setDaemon(true);
		return thread;
	});
	public final Map<ScheduledFuture<?>, Plugin> tasks = new LinkedHashMap<ScheduledFuture<?>, Plugin>();
	private final CommandSender console = message -> System.out.println("[console] " + StandInPlayer.strip(message));
	private final PluginDescriptionFile description;
	public final JavaPlugin plugin;

	/**
	 * Loads and enables the plugin, with its data folder in FOLDER/plugins.
	 */
	public ConsoleServer(File folder) throws Exception{
		Bukkit.setServer(this);
		try(InputStream stream = getClass().getClassLoader().getResourceAsStream("plugin.yml")){
			description = new PluginDescriptionFile(stream);
		}
		plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()));
		plugin.onEnable();
	}
	public PluginManager getPluginManager(){
		return this;
	}
	public BukkitScheduler getScheduler(){
		return this;
	}
	public Collection<StandInPlayer> getOnlinePlayers(){
		return online.values();
	}
	public void registerEvents(Listener listener, Plugin plugin){
		// Only public methods are scanned, so a private @EventHandler method is never registered,
		// whereas Bukkit also scans declared methods.
		for(Method method : listener.getClass().getMethods()){
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if(annotation != null && method.getParameterCount() == 1){
				handlers.add(new Handler(listener, method, annotation.priority()));
			}
		}
		handlers.sort(Comparator.comparing(Handler::priority));
	}
	public void callEvent(Event event){
		for(Handler handler : handlers){
			if(handler.method().getParameterTypes()[0].isInstance(event)){
				try{
					handler.method().invoke(handler.listener(), event);
				} catch(ReflectiveOperationException e){
					logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + description.getName(), e.getCause() == null ? e : e.getCause());
				}
			}
		}
	}
	public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period){
		tasks.put(timer.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS), plugin);
		// Returns the number of tasks now held rather than a unique id as Bukkit does, so an id
		// can repeat after cancelTasks.
		return tasks.size();
	}
	public void cancelTasks(Plugin plugin){
		for(Map.Entry<ScheduledFuture<?>, Plugin> task : tasks.entrySet()){
			if(task.getValue() == plugin){
				task.getKey().cancel(false);
			}
		}
		tasks.values().removeIf(owner -> owner == plugin);
	}
	public StandInPlayer player(String name){
		StandInPlayer player = online.get(name);
		if(player == null){
			throw new IllegalArgumentException(name + " is not online.");
		}
		return player;
	}
	public StandInPlayer join(String name, String... permissions){
		StandInPlayer player = new StandInPlayer(name, permissions);
		online.put(name, player);
		callEvent(new PlayerJoinEvent(player));
		return player;
	}
	public void quit(String name){
		callEvent(new PlayerQuitEvent(player(name)));
		online.remove(name);
	}
	/**
	 * LINE is what follows the slash; commands that plugin.yml declares go to the plugin.
	 */
	public void command(CommandSender sender, String line){
		String[] words = line.trim().split("\\s+");
		String name = words[0].toLowerCase();
		// Only the command name is matched, not plugin.yml aliases, and the result of onCommand is
		// ignored. Bukkit honours aliases and sends the usage text when onCommand returns false.
		if(description.getCommands().containsKey(name)){
			plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
		} else{
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
		}
	}
	public void chat(String name, String message){
		PlayerChatEvent event = new PlayerChatEvent(player(name), message);
		callEvent(event);
		if(!event.isCancelled()){
			for(StandInPlayer player : online.values()){
				player.sendMessage("<" + name + "> " + message);
			}
		}
	}
	/**
	 * Returns whether the damage went through.
	 */
	public boolean damage(String attacker, String victim, boolean arrow){
		StandInPlayer target = player(victim);
		Entity shooter = player(attacker);
		Entity damager = arrow ? (Projectile) () -> shooter : shooter;
		EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, target, arrow ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK);
		callEvent(event);
		if(event.isCancelled()){
			System.out.println("The damage to " + victim + " from " + attacker + " was cancelled.");
			return false;
		}
		System.out.println(victim + " took damage from " + attacker + ".");
		return true;
	}
	public void stop(){
		plugin.onDisable();
		timer.shutdownNow();
	}
	/**
	 * Carries out one console line; returns false after stop.
	 */
	public boolean run(String line){
		String[] words = line.trim().split("\\s+");
		String rest = line.trim().substring(words[0].length()).trim();
		if(words[0].isEmpty()){
			return true;
		} else if(words[0].equals("stop")){
			stop();
			return false;
		} else if(words[0].equals("join")){
			join(words[1], Arrays.copyOfRange(words, 2, words.length));
		} else if(words[0].equals("quit")){
			quit(words[1]);
		} else if(words[0].equals("hit") || words[0].equals("shoot")){
			damage(words[1], words[2], words[0].equals("shoot"));
		} else if(words[0].startsWith("/")){
			command(console, line.trim().substring(1));
		} else if(rest.startsWith("/")){
			command(player(words[0]), rest.substring(1));
		} else{
			chat(words[0], rest);
		}
		return true;
	}
	public static void main(String[] args) throws Exception{
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		ConsoleServer server = new ConsoleServer(new File("."));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null){
			try{
				if(!server.run(line)){
					return;
				}
			} catch(IllegalArgumentException | IndexOutOfBoundsException e){
				System.out.println(e.getMessage() + " Lines: join NAME [PERMISSION ...], quit NAME, NAME /COMMAND, /COMMAND, NAME TEXT, hit|shoot ATTACKER VICTIM, stop");
			}
		}
		server.stop();
	}
}
