// Stand-in for the Wireless Messaging API (JSR 120) for MicroEmulator, which lacks it.
// MicroEmulator opens "sms://..." through this class. A sent text message is
// appended as one line (time, address, text) to the file named by the system
// property "sms.out" (default "sms.txt" in the working directory) and printed
// to System.out.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

	private static final Object FILE_LOCK = new Object();

	public Connection() {
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		return new SmsConnection(name);
	}

	static final class SmsTextMessage implements TextMessage {
		String address;
		String text;

		SmsTextMessage(String address) {
			this.address = address;
		}

		public void setAddress(String addr) {
			address = addr;
		}

		public void setPayloadText(String data) {
			text = data;
		}
	}

	static final class SmsConnection implements MessageConnection {
		private final String url;
		private boolean closed;

		SmsConnection(String url) {
			this.url = url;
		}

		public Message newMessage(String type) {
			if (!TEXT_MESSAGE.equals(type)) {
				throw new IllegalArgumentException("unsupported message type: " + type);
			}
			// Like a client connection: the new message is addressed to the opened URL.
			return new SmsTextMessage(url);
		}

		public void send(Message msg) throws IOException {
			if (closed) {
				throw new IOException("connection is closed");
			}
			if (!(msg instanceof SmsTextMessage)) {
				throw new IllegalArgumentException("not a message of this connection");
			}
			SmsTextMessage m = (SmsTextMessage) msg;
			if (m.address == null) {
				throw new IllegalArgumentException("message has no address");
			}
			// Unlike JSR 120, which throws IllegalArgumentException when the payload exceeds the
			// protocol's maximum length, this stub accepts and records text of any length.
			String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
					+ "\t" + m.address + "\t" + oneLine(m.text == null ? "" : m.text);
			synchronized (FILE_LOCK) {
				Writer w = new OutputStreamWriter(
						new FileOutputStream(System.getProperty("sms.out", "sms.txt"), true), "UTF-8");
				try {
					w.write(line);
					w.write(System.getProperty("line.separator"));
				} finally {
					w.close();
				}
			}
			System.out.println(line);
		}

		public void close() {
			closed = true;
		}

		// Keeps the record on one line: backslash, CR and LF are written as \\, \r and \n.
		private static String oneLine(String s) {
			return s.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
		}
	}
}
