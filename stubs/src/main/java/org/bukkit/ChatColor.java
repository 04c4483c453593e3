// Stand-in for Bukkit's ChatColor: the colours DynamicFactions uses, printed as Minecraft colour codes.
package org.bukkit;

public enum ChatColor {
	DARK_GREEN('2'), DARK_RED('4'), GOLD('6'), WHITE('f');

	private final char code;

	ChatColor(char code){
		this.code = code;
	}
	public String toString(){
		return "\u00A7" + code;
	}
}
