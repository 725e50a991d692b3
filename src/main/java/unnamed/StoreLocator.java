package unnamed;

/**
 * Maps a path to a Style.
 */
public abstract class StoreLocator
{
    public abstract Style find(String path);
}
