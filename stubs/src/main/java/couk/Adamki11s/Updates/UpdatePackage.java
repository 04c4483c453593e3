// Replacement for the couk.Adamki11s library's UpdatePackage: keeps the plugin it is for. The
// update settings are taken and not kept, as UpdateService never checks for updates here.
package couk.Adamki11s.Updates;

import java.io.File;

import org.bukkit.plugin.Plugin;

public class UpdatePackage {
	final Plugin plugin;

	public UpdatePackage(Plugin plugin, String websiteURL, boolean autoDownloadUpdates, boolean reloadAfterUpdate, File downloadLocation){
		this.plugin = plugin;
	}
}
