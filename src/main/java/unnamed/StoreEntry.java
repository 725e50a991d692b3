package unnamed;

/**
 * Plain holder of a named store position and its values.
 */
public final class StoreEntry
{
    public String name;
    public int index;
    public int count;
    public WidgetList values;
}
