// Stand-in for the Wireless Messaging API (JSR 120) for MicroEmulator, which lacks it.
// Only the members the MIDlet uses are declared.
package javax.wireless.messaging;

public interface Message {
	void setAddress(String addr);
}
