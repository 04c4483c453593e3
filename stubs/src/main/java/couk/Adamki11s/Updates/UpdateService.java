// Replacement for the couk.Adamki11s library's UpdateService. It only registers packages, one a
// plugin name in this JVM: the update website cannot be reached from here, so it neither checks
// for nor downloads updates.
package couk.Adamki11s.Updates;

import java.util.HashSet;
import java.util.Set;

import couk.Adamki11s.Exceptions.MultipleUpdatePackageException;

public class UpdateService {
	private static final Set<String> registered = new HashSet<String>();

	public static synchronized void registerUpdateService(UpdatePackage pack) throws MultipleUpdatePackageException{
		String name = pack.plugin.getDescription().getName();
		if(!registered.add(name)){
			throw new MultipleUpdatePackageException("An update package is already registered for " + name + ".");
		}
	}
}
