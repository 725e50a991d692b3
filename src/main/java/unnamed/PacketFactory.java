package unnamed;

/**
 * Makes bytecode mobilets by connecting a new RpcClient.
 */
public final class PacketFactory extends ChannelFactory
{
    public final MobiletBase createMobilet(String name, String version, MobiletManager manager, byte[] code)
    {
        RpcClient client = new RpcClient();
        client.connect(name, version, manager, code);
        return client;
    }
}
