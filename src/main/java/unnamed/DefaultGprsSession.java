/*
 * A final session type that passes its dispatcher, hosts and path unchanged to GprsSession.
 */
package unnamed;

public final class DefaultGprsSession extends GprsSession {
   public DefaultGprsSession( EventDispatcher owner, String iphost, String secureIphost, String path ) {
      super( owner, iphost, secureIphost, path );
   }
}
