package unnamed;

/**
 * Makes bytecode mobilets by connecting a new BytecodeMobilet.
 */
public final class BytecodeMobiletFactory extends MobiletFactory
{
    /**
     * The returned mobilet already has its code loaded and its size hook run.
     */
    public final MobiletBase createMobilet(String name, String version, MobiletManager manager, byte[] code)
    {
        BytecodeMobilet client = new BytecodeMobilet();
        client.connect(name, version, manager, code);
        return client;
    }
}
