package unnamed;

/**
 * A session type that adds nothing to the behaviour of GprsSession.
 */
public final class MessageDialog extends GprsSession {
   public MessageDialog( EventDispatcher owner, String iphost, String secureIphost, String path ) {
      super( owner, iphost, secureIphost, path );
   }
}
