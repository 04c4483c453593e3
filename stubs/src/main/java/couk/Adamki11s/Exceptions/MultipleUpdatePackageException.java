// Replacement for the couk.Adamki11s library's exception: a plugin registered a second update package.
package couk.Adamki11s.Exceptions;

public class MultipleUpdatePackageException extends Exception {
	public MultipleUpdatePackageException(String message){
		super(message);
	}
}
