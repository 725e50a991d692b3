package unnamed;

/**
 * What a widget hands back to its mobilet after a key or a tap: the widget's name, the kind of
 * event, the key or option, and for a menu the path of the chosen entry.
 */
public final class ReturnObject
{
    /**
     * In TextInput, index carries the event code and count the key.
     */
    public String name;
    public int index;
    public int count;
    public WidgetList values;
}
