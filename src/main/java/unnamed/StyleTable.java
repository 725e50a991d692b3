/*
 * Resolves a style key through a private hash table, returning null when absent.
 */
package unnamed;

import java.util.Hashtable;

public final class StyleTable extends StyleLocator {	
	private Hashtable styles = new Hashtable();
	
	public final Style find(String key) {
		return (Style) styles.get(key);
	}
}
