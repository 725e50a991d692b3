// Stand-in for the Wireless Messaging API (JSR 120) for MicroEmulator, which lacks it.
// Only the members the MIDlet uses are declared.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
