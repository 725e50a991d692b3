/*
 * createMobilet always returns null for any arguments.
 */
package unnamed;

public class MobiletFactory {

	public MobiletBase createMobilet( String name, String version, MobiletManager manager, byte[] code ) {
		return null;
	}
}
