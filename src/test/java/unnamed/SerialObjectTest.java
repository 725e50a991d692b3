/*
 * Round-trips SerialObject encoding through toBytes and fromBytes, using a list that holds text,
 * an int and a RequestInfo node whose blob is itself an encoded value. It also checks that the
 * type bytes 3 and 6 read back as null instead of throwing.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SerialObjectTest {

    /** A request body as GprsSession sends it: a list holding text, numbers and a node. */
    @Test
    void requestBodyRoundTrips() throws Throwable {
        RequestInfo node = new RequestInfo();
        node.keyRef = new IntValue(1000);
        node.title = new TextValue("components");
        node.label = new TextValue("res");
        // The blob holds bytes already encoded, and these are decoded separately at the end.
        node.blob = SerialObject.toBytesOf(new TextValue("arrowUp.png"), null);
        node.siblingRef = new IntValue(0);
        node.owner = new IntValue(0);
        WidgetList body = new WidgetList();
        body.add(new TextValue("res"));
        body.add(new IntValue(7));
        body.add(node);

        // Null is passed as the second argument both ways.
        WidgetList back = (WidgetList) SerialObject.fromBytes(body.toBytes(null), null);

        assertEquals(3, back.size());
        assertEquals("res", ((TextValue) back.get(0)).value);
        assertEquals(7, ((IntValue) back.get(1)).value);
        RequestInfo n = (RequestInfo) back.get(2);
        assertEquals(1000, n.keyRef.value);
        assertEquals("components", n.title.value);
        // "res" and 0 were written as back-references to earlier values and still read back.
        assertEquals("res", n.label.value);
        assertEquals(0, n.owner.value);
        assertEquals("arrowUp.png", ((TextValue) SerialObject.fromBytes(n.blob, null)).value);
    }

    @Test
    void unknownTypeByteReadsAsNull() {
        // Each input is a lone type byte with no payload.
        assertNull(SerialObject.fromBytes(new byte[] {3}, null));
        assertNull(SerialObject.fromBytes(new byte[] {6}, null));
    }
}
