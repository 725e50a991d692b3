// Stand-in for the engine's server, for local runs and tests. It listens on loopback (127.0.0.1) only.
// It speaks the client's wire protocol (GprsSession.exchange and fetchConfig): it serves mobilet files
// and resources from a folder, logs monitor/logservice uploads and echoes every other data request.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class MobiletServer implements HttpHandler {
    private static final byte[] NULL_BODY = {0};
    private static final int WAIT_MILLIS = 5000;

    private final int requestedPort;
    private final File folder;
    private final AtomicInteger identities = new AtomicInteger();
    private volatile String servicePath = "/mitr";
    private HttpServer server;

    /** A RequestInfo (type 09), fields in wire order; body is the reply body and is not serialized. */
    static final class Node {
        Integer keyRef, valueRef;
        String title, label;
        byte[] blob = new byte[0];
        Integer childRef, siblingRef, owner, extras;
        String tag;
        Integer attributes;
        byte[] body;

        static Node reply(int id, int kind, int code, byte[] body) {
            Node n = new Node();
            n.keyRef = id;
            n.siblingRef = kind;
            n.valueRef = code;
            n.childRef = body.length;
            n.body = body;
            return n;
        }
    }

    /** A decoded StoredResource (type 07) or user struct (type 0A): a kind and its parts. */
    static final class Tagged {
        final String kind;
        final Object parts;

        Tagged(String kind, Object parts) {
            this.kind = kind;
            this.parts = parts;
        }
    }

    public MobiletServer(int port, File folder) {
        this.requestedPort = port;
        this.folder = folder;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.createContext("/", this);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int getPort() {
        return server == null ? requestedPort : server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        File folder = new File(args.length > 1 ? args[1] : ".");
        MobiletServer s = new MobiletServer(port, folder);
        s.start();
        System.out.println("MobiletServer serving " + folder.getAbsolutePath() + " at http://127.0.0.1:"
                + s.getPort() + "/ (any path; a path ending in /iplist is the ip list)");
    }

    // ---- HTTP ----

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] response;
        int status = 200;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                throw new IOException("POST only");
            }
            byte[] request = readAll(ex.getRequestBody());
            response = path.endsWith("/iplist") ? ipList(path, request) : service(ex, path, request);
        } catch (Exception e) {
            System.out.println("bad request to " + path + ": " + e);
            status = 400;
            response = ("MobiletServer: bad request: " + e + "\n").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/binary" : "text/plain");
        ex.sendResponseHeaders(status, response.length); // always > 0: exact Content-Length, never chunked
        OutputStream out = ex.getResponseBody();
        out.write(response);
        out.close();
    }

    /** The ip list: [host, path, secureHost, backupHost, backupPath], all pointing at this server. */
    private byte[] ipList(String path, byte[] request) throws IOException {
        System.out.println("ip list " + path + " " + render(decode(request)));
        String self = "127.0.0.1:" + getPort();
        return encode(Arrays.<Object>asList(self, servicePath, self, self, path));
    }

    private byte[] service(HttpExchange ex, String path, byte[] request) throws IOException {
        servicePath = path;
        List<Object> replies = new ArrayList<Object>();
        for (Object item : (List<?>) decode(request)) { // a ClassCastException here gives status 400
            Node reply = answer((Node) item);
            if (reply != null) {
                replies.add(reply);
            }
        }
        boolean waiting = replies.isEmpty();
        if (waiting) {
            replies.add(Node.reply(-1, 4, 0, encode(WAIT_MILLIS))); // nothing to answer: poll again later
        }
        String query = ex.getRequestURI().getRawQuery();
        boolean newUser = !hasParam(query, "userid");
        boolean newJad = !hasParam(query, "jadid");
        if (newUser || newJad) {
            int n = identities.incrementAndGet();
            Node first = (Node) replies.get(0);
            first.tag = newUser ? "user" + n : null;
            first.attributes = newJad ? Integer.valueOf(n) : null;
            System.out.println("  new identity: userid " + first.tag + ", jadid " + first.attributes);
        }
        byte[] header = encode(replies);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(header.length);
        out.write(header);
        for (Object reply : replies) {
            out.write(((Node) reply).body);
        }
        if (waiting) {
            out.writeByte(0); // the client counts one byte after a wait node
        }
        return bytes.toByteArray();
    }

    /** Answers one request node, or returns null when it needs no answer. */
    private Node answer(Node n) {
        int id = n.keyRef == null ? -1 : n.keyRef;
        int kind = n.siblingRef == null ? 0 : n.siblingRef;
        String title = n.title == null ? "" : n.title;
        String label = n.label == null ? "" : n.label;
        String what = id + " " + title + "/" + label;
        if (kind == 1 || kind == -1) {
            System.out.println(what + (kind == 1 ? " (poll)" : " (cancelled)"));
            return null;
        }
        Node reply;
        try {
            if (label.equals("load")) {
                byte[] code = fileBytes(title + ".mbl");
                reply = code == null ? Node.reply(id, 2, -1, NULL_BODY) : Node.reply(id, 2, 0, code);
            } else if (label.equals("update")) {
                Object sender = decode(n.blob);
                List<?> list = sender instanceof List ? (List<?>) sender : new ArrayList<Object>();
                String current = list.isEmpty() ? null : String.valueOf(list.get(0));
                byte[] code = fileBytes(title + ".mbl");
                boolean changed = code != null && !String.valueOf(code[0] & 0xFF).equals(current);
                reply = changed ? Node.reply(id, 2, 0, code) : Node.reply(id, 0, 0, NULL_BODY);
                what += " " + render(sender);
            } else if (label.equals("res")) {
                Object name = decode(n.blob);
                byte[] data = name instanceof String ? fileBytes(title + "/" + name) : null;
                reply = data == null ? Node.reply(id, 2, -1, NULL_BODY) : Node.reply(id, 2, 2, data);
                what += " " + render(name);
            } else if (title.equals("monitor") || title.equals("logservice")) {
                appendLog(title, label, n.blob);
                reply = Node.reply(id, 2, 0, NULL_BODY);
            } else {
                reply = Node.reply(id, 2, 0, n.blob.length == 0 ? NULL_BODY : n.blob); // echo
            }
        } catch (Exception e) {
            System.out.println(what + " failed: " + e);
            reply = Node.reply(id, 2, -1, NULL_BODY);
        }
        System.out.println(what + " -> kind " + reply.siblingRef + ", code " + reply.valueRef + ", "
                + reply.body.length + " bytes");
        return reply;
    }

    /** The bytes of a file inside the folder, or null if it is missing, empty or outside the folder. */
    private byte[] fileBytes(String relative) throws IOException {
        File base = folder.getCanonicalFile();
        File f = new File(base, relative).getCanonicalFile();
        boolean inside = f.getPath().startsWith(base.getPath() + File.separator);
        return inside && f.isFile() && f.length() > 0 ? Files.readAllBytes(f.toPath()) : null;
    }

    private synchronized void appendLog(String title, String label, byte[] blob) throws IOException {
        String text;
        try {
            text = render(decode(blob));
        } catch (Exception e) {
            text = "<undecodable, " + blob.length + " bytes: " + e + ">";
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
                + " " + title + " " + label + " " + text + "\n";
        Files.write(new File(folder, "log.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ---- SerialObject codec ----

    /** Decodes one serialized value; an empty array gives null. */
    static Object decode(byte[] bytes) throws IOException {
        if (bytes.length == 0) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        return read(in, in.readByte(), new ArrayList<Object>());
    }

    /**
     * Reads a value of the given type. As in SerialObject.readObjectOfType, each value of type 1, 2, 4, 5, 7, 9
     * or 10 takes the next reference number when its type byte is read, before its children.
     */
    private static Object read(DataInputStream in, int type, List<Object> refs) throws IOException {
        switch (type) {
        case 0: case 3: case 6: case 8:
            return null;
        case 1:
            return add(refs, in.readInt());
        case 2:
            return add(refs, in.readUTF());
        case 4: {
            List<Object> list = new ArrayList<Object>();
            refs.add(list);
            for (int t = in.readByte(); t != 6; t = in.readByte()) {
                list.add(read(in, t, refs));
            }
            return list;
        }
        case 5: {
            Map<Object, Object> map = new LinkedHashMap<Object, Object>();
            refs.add(map);
            for (int t = in.readByte(); t != 6; t = in.readByte()) {
                Object key = read(in, t, refs);
                map.put(key, read(in, in.readByte(), refs));
            }
            return map;
        }
        case 7: // name, type, label, data; nothing inside takes a reference number
            return add(refs, new Tagged("resource",
                    Arrays.<Object>asList(in.readUTF(), in.readInt(), in.readUTF(), readBlob(in).length + " bytes")));
        case 9: {
            Node n = (Node) add(refs, new Node());
            n.keyRef = (Integer) read(in, in.readByte(), refs);
            n.valueRef = (Integer) read(in, in.readByte(), refs);
            n.title = (String) read(in, in.readByte(), refs);
            n.label = (String) read(in, in.readByte(), refs);
            n.blob = readBlob(in);
            n.childRef = (Integer) read(in, in.readByte(), refs);
            n.siblingRef = (Integer) read(in, in.readByte(), refs);
            n.owner = (Integer) read(in, in.readByte(), refs);
            n.extras = (Integer) read(in, in.readByte(), refs);
            n.tag = (String) read(in, in.readByte(), refs);
            n.attributes = (Integer) read(in, in.readByte(), refs);
            return n;
        }
        case 10: {
            int slot = refs.size();
            refs.add(null); // reserved before the field list, which takes the next number
            Tagged s = new Tagged("struct" + in.readUnsignedByte(), read(in, in.readByte(), refs));
            if (!(s.parts instanceof List)) {
                throw new IOException("struct fields are not a list");
            }
            refs.set(slot, s);
            return s;
        }
        case 11: {
            int ref = in.readShort();
            if (ref < 0 || ref >= refs.size() || refs.get(ref) == null) {
                throw new IOException("bad back-reference " + ref);
            }
            return refs.get(ref);
        }
        default:
            throw new IOException("unknown type byte " + type);
        }
    }

    private static Object add(List<Object> refs, Object value) {
        refs.add(value);
        return value;
    }

    private static byte[] readBlob(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > in.available()) {
            throw new IOException("bad byte count " + n);
        }
        byte[] data = new byte[n];
        in.readFully(data);
        return data;
    }

    /** Encodes null, Integer, String, List and Node values, without back-references. */
    static byte[] encode(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(new DataOutputStream(bytes), value);
        return bytes.toByteArray();
    }

    private static void write(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(0);
        } else if (value instanceof Integer) {
            out.writeByte(1);
            out.writeInt((Integer) value);
        } else if (value instanceof String) {
            out.writeByte(2);
            out.writeUTF((String) value);
        } else if (value instanceof List) {
            out.writeByte(4);
            for (Object item : (List<?>) value) {
                write(out, item);
            }
            out.writeByte(6);
        } else if (value instanceof Node) {
            Node n = (Node) value;
            out.writeByte(9);
            for (Object field : Arrays.asList(n.keyRef, n.valueRef, n.title, n.label)) {
                write(out, field);
            }
            out.writeInt(n.blob.length);
            out.write(n.blob);
            for (Object field : Arrays.asList(n.childRef, n.siblingRef, n.owner, n.extras, n.tag, n.attributes)) {
                write(out, field);
            }
        } else {
            throw new IOException("cannot encode " + value.getClass().getName());
        }
    }

    /** One-line text rendering of a decoded value. */
    static String render(Object v) {
        if (v instanceof String) {
            String s = (String) v;
            return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + '"';
        } else if (v instanceof List) {
            List<String> items = new ArrayList<String>();
            for (Object item : (List<?>) v) {
                items.add(render(item));
            }
            return "[" + String.join(", ", items) + "]";
        } else if (v instanceof Map) {
            List<String> items = new ArrayList<String>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                items.add(render(e.getKey()) + "=" + render(e.getValue()));
            }
            return "{" + String.join(", ", items) + "}";
        } else if (v instanceof Tagged) {
            return ((Tagged) v).kind + render(((Tagged) v).parts);
        } else if (v instanceof Node) {
            Node n = (Node) v;
            return "node" + render(Arrays.asList(n.keyRef, n.title, n.label, n.blob.length + " bytes"));
        }
        return String.valueOf(v);
    }

    // ---- helpers ----

    /** Whether the query string has a non-empty value for the parameter. */
    private static boolean hasParam(String query, String name) {
        return query != null && ("&" + query + "&").matches(".*&" + name + "=[^&]+&.*");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int r = in.read(buffer); r >= 0; r = in.read(buffer)) {
            bytes.write(buffer, 0, r);
        }
        return bytes.toByteArray();
    }
}
