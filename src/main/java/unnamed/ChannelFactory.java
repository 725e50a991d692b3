package unnamed;

public class ChannelFactory {

	/**
	 * Always returns null.
	 */
	public MobiletBase openChannel( String type, String addr, MobiletManager child, byte[] trustCert ) {
		return null;
	}
}
