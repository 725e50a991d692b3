package unnamed;

/**
 * Opens RPC channels by connecting a new RpcClient.
 */
public final class PacketFactory extends ChannelFactory
{
    public final MobiletBase openChannel(String transportUrl, String agent, MobiletManager mgr, byte[] responseData)
    {
        RpcClient client = new RpcClient();
        client.connect(transportUrl, agent, mgr, responseData);
        return client;
    }
}
