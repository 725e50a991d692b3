/*
 * Abstract lookup that subclasses implement to return a Style for a path string.
 */
package unnamed;

public abstract class StyleLocator
{
    public abstract Style find(String path);
}
