/*
 * Sends one SMS text message on its own thread: configure stores the destination and text, and run
 * sends them, discarding the status.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Thread {
	private TextValue address;
	private int port;
	private TextValue messageText;

	private int sendSms() {
		try {
			// Sends at most the first 140 characters; a null message sends an empty text.
			String text = messageText == null ? "" : messageText.value.substring( 0, Math.min( 140, messageText.length() ) );

			// The port is appended only when it is not -1.
			String destaddr = "sms://" + address.value + ( port != -1 ? ":" + port : "" );
			MessageConnection c = ( MessageConnection ) Connector.open( destaddr, Connector.WRITE );

			TextMessage m = ( TextMessage ) c.newMessage( MessageConnection.TEXT_MESSAGE );
			m.setAddress( destaddr );
			m.setPayloadText( text );
			c.send( m );
			c.close();
		} catch ( Exception e ) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	public final void run() {
		sendSms();
	}

	public final void configure( TextValue address, int port, TextValue messageText ) {
		this.address = address;
		this.port = port;
		this.messageText = messageText;
	}
}
