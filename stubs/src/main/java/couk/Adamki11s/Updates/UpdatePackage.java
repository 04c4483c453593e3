// Replacement for the couk.Adamki11s library's UpdatePackage: keeps a plugin's update settings.
package couk.Adamki11s.Updates;

import java.io.File;

import org.bukkit.plugin.Plugin;

public class UpdatePackage {
	final Plugin plugin;
	final String websiteURL;
	final boolean autoDownloadUpdates;
	final boolean reloadAfterUpdate;
	final File downloadLocation;

	public UpdatePackage(Plugin plugin, String websiteURL, boolean autoDownloadUpdates, boolean reloadAfterUpdate, File downloadLocation){
		this.plugin = plugin;
		this.websiteURL = websiteURL;
		this.autoDownloadUpdates = autoDownloadUpdates;
		this.reloadAfterUpdate = reloadAfterUpdate;
		this.downloadLocation = downloadLocation;
	}
}
