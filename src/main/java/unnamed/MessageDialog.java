package unnamed;

/**
 * A session type that adds nothing to the behaviour of GprsSession.
 */
public final class MessageDialog extends GprsSession {
   public MessageDialog( EventDispatcher postman, String url, String antenna, String socketId ) {
      super( postman, url, antenna, socketId );
   }
}
