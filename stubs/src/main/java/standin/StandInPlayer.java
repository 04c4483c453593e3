// Stand-in for a player on a Minecraft server: a name, the permissions it was given, and the
// messages it received, printed as [NAME] TEXT without colour codes.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.Player;

public class StandInPlayer implements Player {
	private final String name;
	private final List<String> permissions;
	public final List<String> received = new ArrayList<String>();

	StandInPlayer(String name, String[] permissions){
		this.name = name;
		this.permissions = Arrays.asList(permissions);
	}
	static String strip(String message){
		return message.replaceAll("\u00A7.", "");
	}
	public String getName(){
		return name;
	}
	public boolean hasPermission(String permission){
		return permissions.contains(permission);
	}
	public void sendMessage(String message){
		String text = strip(message);
		received.add(text);
		System.out.println("[" + name + "] " + text);
	}
}
