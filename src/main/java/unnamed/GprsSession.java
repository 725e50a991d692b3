/*
 * Runs a background thread that batches queued Message objects into a serialized WidgetList of
 * RequestInfo nodes, POSTs it to an HTTP or HTTPS server, and turns the binary reply back into
 * Messages posted to the owning EventDispatcher. Other threads call enqueue, cancelRequests and
 * shutdown. runLoop drains the urgent queue first, otherwise the normal, response and data queues,
 * and sends a continue poll when it is only awaiting replies. Sent requests stay in
 * pendingRequests by id until a reply node removes them or a failed exchange fails them all. A
 * reply can also set the session identifiers and a timed poll, and a failed first attempt leads to
 * fetching a fresh server list from the backup host.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class GprsSession extends Thread {
    public String host = "";
    public String path = "";
    
    public String secureHost = "";
    
    public String backupHost = "";
    public String backupPath = "";
    
    /**
     * Appended after the query parameters on every request URL.
     */
    public String urlSuffix = "";
    
    
    /**
     * True while an urgent batch is sent; exchange then opens HTTPS to secureHost, and runLoop
     * clears it after each exchange.
     */
    public boolean secure = false;
    public String platform;
    /**
     * Index of the reply node being handled; a complete reply leaves it equal to the node count.
     */
    public int nodeIndex = 0;

    /**
     * Stays -1 until a reply's first node supplies a value; once set, it is sent as the jadid
     * query parameter.
     */
    public int jadId = -1;

    /**
     * Null until a reply's first node carries a tag; once set, it is sent as the userid query
     * parameter.
     */
    public String userId = null;
    public long sessionId = -1;
    public Connection connection = null;
    public DataInputStream inputStream = null;
    public DataOutputStream outputStream = null;
    public boolean running = true;
    public ResponseHandler listener;

    public EventDispatcher owner;
    public MessageQueue normalQueue;
    public MessageQueue dataQueue;
    public MessageQueue responseQueue;

    public MessageQueue urgentQueue;
    /**
     * Messages already sent and awaiting a reply, keyed by Integer message id; a later message
     * with the same id replaces the earlier entry.
     */
    public Hashtable pendingRequests = null;

    public int logLevel = 0;
    
    /**
     * Incremented by each exchange; the value 1 marks a first attempt, which failRequest treats
     * differently and failAll resets to 0.
     */
    public int connectAttempts = 0;
    /**
     * Set when a first attempt fails with a connection or HTTP error; runLoop then fetches a new
     * server list before the next batch.
     */
    private boolean resetPending = false;
    
    /**
     * Poll delay requested by a type-4 reply node: waitMillis counted from waitStart.
     */
    public boolean waitTimed = false;
    public int waitMillis = -1;
    public long waitStart = System.currentTimeMillis();
    
    public Object lock = new Object();
    public boolean inRead = false;
    /**
     * Set by interrupt and polled between the blocking steps of exchange and between bytes in
     * readFully.
     */
    public boolean aborted = false;

    /**
     * True once the request body is flushed; from then on interrupt closes the streams instead of
     * interrupting the thread.
     */
    private boolean connectionOpen = false;

    public GprsSession(EventDispatcher owner, String iphost, String secureIphost, String path) {
        this.owner = owner;
        this.urgentQueue = new MessageQueue();
        this.normalQueue = new MessageQueue();
        this.responseQueue = new MessageQueue();
        this.dataQueue = new MessageQueue();
        this.pendingRequests = new Hashtable();
        this.platform = System.getProperty("microedition.platform");

        setServers(iphost, secureIphost, path);
    }

        
    /**
     * queueType 0 is the normal queue, 1 the data queue and 2 the urgent queue; any other value
     * drops the message but still sets its state to 0.
     */
    public final synchronized void enqueue(Message message, int queueType) {
        try {
            switch (queueType) {
            case 0:
                normalQueue.enqueue(message);
                break;
            case 1:
                dataQueue.enqueue(message);
                break;
            case 2:
                urgentQueue.enqueue(message);
                // waitForRequests blocks on the normalQueue monitor, so an urgent message wakes it
                // at once.
                synchronized(normalQueue) {
                    normalQueue.notify();
                }
                break;
            default:
                break;
            }
            message.state = 0;
        } catch (Exception ex) {
            logInfo("GPRS Add Request ");
            logError(ex);
        }
    }
        

    private static String stripScheme(String iphost) {
        int i = 0;
        if ((i = iphost.indexOf("://")) != -1) {
            iphost = iphost.substring(i + 3, iphost.length());
        }
        return iphost;
    }
    
    public final void setServers(String iphost, String secureIphost, String path) {
        this.host = stripScheme(iphost);
        this.secureHost = stripScheme(secureIphost);
        this.path = path;
    }
    
    public final void setBackup(String backupIphost, String backupPath) {
        this.backupHost = stripScheme(backupIphost);
        this.backupPath = backupPath;
    }
    

    /**
     * An identifier of -1 matches every id with the given label. Matching messages are removed
     * from all three outgoing queues and then from pendingRequests. Removed pending messages in
     * state 1 go to responseQueue, which the next non-secure batch sends with siblingRef -1 and
     * does not record as pending.
     */
    public final synchronized void cancelRequests(String label, int identifier) {
        try {
            this.normalQueue.removeMessages(label, identifier);
            this.dataQueue.removeMessages(label, identifier);
            this.urgentQueue.removeMessages(label, identifier);

            int i = 0;
            Enumeration requestIds = pendingRequests.keys();
            Vector pendingIds = new Vector();
            // Collect the matching keys first and remove them after the enumeration.
            while (requestIds.hasMoreElements()) {
                Object key = requestIds.nextElement();
                Message message = (Message) pendingRequests.get(key);
                if (!message.label.equals(label)) {
                    continue;
                }
                if (identifier != -1 && message.id != identifier) {
                    continue;
                }
                pendingIds.addElement(key);
            }
            for (i = 0; i < pendingIds.size(); i++) {
                Message message = (Message) pendingRequests.remove(pendingIds.elementAt(i));
                if (message.state == 1) {
                    responseQueue.enqueue(message);
                }
            }
            // A full cancel also sends the server a cancelAll message for the label.
            if (identifier == -1 /*all requests cancelled */) {
                responseQueue.enqueue(cancelAllRequest(label));
            }
            
        } catch (Exception ex) {
            logInfo("GPRS Cancel Requests ");
            logError(ex);
        }
    }

    /**
     * A type-10 message with id -1 and text cancelAll; it travels through responseQueue like the
     * other cancellations.
     */
    public static Message cancelAllRequest(String fromLabel) {
        Message message = new Message(10, fromLabel);
        message.id = -1;
        message.text = "cancelAll";
        return message;
    }

    /**
     * running is cleared first so the loop and the next setReading stop, then the waiter on
     * normalQueue is woken, and interrupt aborts any exchange in progress.
     */
    public final void shutdown() {
        running = false;
        try {
            synchronized(normalQueue) {
                normalQueue.notify();
            }
        } catch (Exception ex) {
        }
        interrupt();
    }

    
    /**
     * Copies a message into the node the server reads: text into label, label into title, id into
     * keyRef, priority into owner, plus the session identifiers. A message with no data is
     * serialized from its sender; if that fails, the node is sent without a blob.
     */
    private RequestInfo buildRequestInfo(Message message, int index) {
        RequestInfo requestInfo = new RequestInfo();
        
        requestInfo.label = message.buildText();
        requestInfo.title = new TextValue(message.label);
        requestInfo.keyRef = new IntValue(message.id);
        requestInfo.owner = new IntValue(message.priority);
        requestInfo.tag = userId == null ? null : new TextValue(userId);
        requestInfo.attributes = new IntValue(jadId);
        
        if (message.data == null && message.sender != null) {
            try {
                message.data = SerialObject.toBytesOf(message.sender, null);
            } catch (Throwable e) {
            }
        }
        requestInfo.blob = message.data;
        requestInfo.siblingRef = new IntValue(index);
        return requestInfo;
    }

    /**
     * Dequeues until the queue is empty, adding one node per message to requests (a new list when
     * null is passed) and setting each message's state. State 2 means no reply is awaited: the
     * message is not put in pendingRequests, and its node's siblingRef becomes -1.
     */
    public final synchronized WidgetList drainQueue(WidgetList requests, MessageQueue queue, int state) {
        Message message = null;
        while ((message = (Message) queue.dequeue()) != null) {
            requests = requests == null ? new WidgetList() : requests;
            RequestInfo requestInfo = buildRequestInfo(message, 0);
            requests.add(requestInfo);
            message.state = state;
            
            if (state != 2) {
                pendingRequests.put(new Integer(message.id), message);
            } else {
                requestInfo.siblingRef = new IntValue(-1);
            }
                
        }
        return requests;
    }


    /**
     * Exceptions are logged, and other Throwables go to the listener with code 3; in both cases
     * the thread ends.
     */
    public void run() {
        try {
            nodeIndex = 0;
            runLoop();
        } catch (Exception ex) {
            logInfo("GPRS Run ");
            logError(ex);
        } catch (Throwable extra) {
            this.listener.onThrowable(extra, 3);
        }
    }

    /**
     * With fresh false the original message is reused as the failure reply; otherwise a new
     * type-60 message copies its label, text, sender and pending flag. Internal codes map to reply
     * codes: -8 gives -2, -7 or -6 give -3 on a first attempt and -4 after it, -5 stays -5, and
     * anything else gives -1.
     */
    public final void failRequest(Message message, int error, boolean fresh) {
        Message response = null;
        if (fresh == false) {
            response = message;
            response.bytes = null;
        } else {
            response = new Message(60, message.label);
            response.text = message.text;
            response.sender = message.sender;
            response.bytes = null;
            response.offset = 0;
            response.length = 0;
            response.pending = message.pending;
        }

        switch (error) {
        case -8:
            response.code = -2;
            break;
        case -7:
        case -6:
            // Example: the first exchange fails with an IOException, so runLoop passes -6 while
            // connectAttempts is 1; the reply code is -3, and the next loop pass refetches the
            // server list.
            if (connectAttempts == 1) {
                response.code = -3;
                resetPending = true;
            } else {
                response.code = -4;
            }
            break;
        case -5:
            response.code = -5;
            break;
        default:
            response.code = -1;
        }
        dispatch(response);
    }
    
    
    public final synchronized void failAll(int reason) {
        // Collect the keys first and remove them after the enumeration.
        Enumeration requestIds = pendingRequests.keys();
        Vector pendingIds = new Vector();
        while (requestIds.hasMoreElements()) {
            pendingIds.addElement(requestIds.nextElement());
        }
        for (int i = 0; i < pendingIds.size(); i++) {
            failRequest((Message) pendingRequests.remove(pendingIds.elementAt(i)), reason, false);
        }

        // A failed first attempt is reset to 0 so the next exchange is again a first attempt,
        // while higher counts are kept. Within failAll, resetPending is set only when at least one
        // pending request is failed.
        connectAttempts = connectAttempts == 1 ? 0 : connectAttempts;
    }
    
    public final int pendingCount() {
        return pendingRequests.size();
    }
    

    /**
     * Blocks only when the normal and urgent queues are both empty. A positive maxWaitTime bounds
     * the wait, and any other value waits until notified; an interrupt or other exception ends the
     * wait silently.
     */
    public final void waitForRequests(long maxWaitTime) {
        try {
            synchronized(normalQueue) {
                if (normalQueue.size() == 0 && urgentQueue.size() == 0) {
                    if (maxWaitTime > 0) {
                        normalQueue.wait(maxWaitTime);
                    } else {
                        normalQueue.wait();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A single node labelled continue with keyRef -1, siblingRef 1 and no blob, sent to poll for
     * replies when a batch has nothing else to carry.
     */
    public static WidgetList createContinueMessage() {
        WidgetList continuePoll = new WidgetList();

        RequestInfo requestInfo = new RequestInfo();
        requestInfo.label = new TextValue("continue");
        requestInfo.title = new TextValue("data");
        requestInfo.keyRef = new IntValue(-1);
        requestInfo.blob = null;
        requestInfo.siblingRef = new IntValue(1);
        continuePoll.add(requestInfo);
        return continuePoll;
    }
    
    /**
     * Posts a serialized current_ip_list request over HTTPS to the backup host with the same
     * session parameters. On HTTP 200 it reads the whole body, replaces the main and backup
     * servers from the reply, and hands the reply list to the listener. Any failure, including a
     * non-200 status or a short body, returns -7, and the streams are left for the caller to
     * close.
     */
    private int fetchConfig() {
        try {
            String params = "?";
            if (userId != null) {
                params = params + "userid=" + userId + "&";
            }
            if (jadId != -1) {
                params = params + "jadid=" + jadId + "&";
            }
            params = params + "sessionid=" + sessionId;

            TextValue startRequest = new TextValue("current_ip_list");
            
            connection = (HttpsConnection) Connector.open("https://" + backupHost + backupPath + params + urlSuffix, Connector.READ_WRITE);
            HttpConnection httpConnection = (HttpConnection) connection;
            httpConnection.setRequestMethod(HttpConnection.POST);
            
            httpConnection.setRequestProperty("Cache-Control", "no-cache, no-transform");
            httpConnection.setRequestProperty("User-Agent", "UNTRUSTED/1.0,UNTRUSTED/1.0");
            httpConnection.setRequestProperty("Content-Type", "application/binary");
            httpConnection.setRequestProperty("X-Wap-Proxy-Cookie", "none");
            httpConnection.setRequestProperty("Handset", platform);
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            
            byte[] stream = SerialObject.toBytesOf(startRequest, null);
            httpConnection.setRequestProperty("Content-Length", Integer.toString(stream.length));
                
            outputStream = ((OutputConnection)httpConnection).openDataOutputStream();
            outputStream.write(stream);
            outputStream.flush();

            int responseCode = httpConnection.getResponseCode();

            int contentLength = 0;

            // Each setReading also throws once running is false, which ends the fetch with -7
            // through the catch.
            setReading(false);

            if (responseCode == HttpConnection.HTTP_OK) {
                contentLength = (int)((ContentConnection)httpConnection).getLength();
                setReading(false);
    
                setReading(true);

                inputStream = ((InputConnection)httpConnection).openDataInputStream();
                setReading(false);
                byte[] headerBuffer = new byte[contentLength];
                setReading(true);
                int v = readFully(inputStream, headerBuffer, 0, headerBuffer.length);
                if (v == -1) {
                    return -7;
                }
                // The reply lists host, path, secure host, backup host and backup path.
                WidgetList ipResponse = (WidgetList) SerialObject.fromBytesRange(headerBuffer, 0, headerBuffer.length, null);
                TextValue hostVal = ((TextValue) ipResponse.get(0));
                TextValue pathVal = ((TextValue) ipResponse.get(1));
                TextValue secureHostVal = ((TextValue) ipResponse.get(2));
                
                TextValue backupHostValue = ((TextValue) ipResponse.get(3));
                TextValue backupPathValue = ((TextValue) ipResponse.get(4));
                
                setServers(hostVal.value, secureHostVal.value, pathVal.value);
                setBackup(backupHostValue.value, backupPathValue.value);
                
                listener.onResponse(ipResponse);
            }
            else {
                return -7;
            }
        } catch (Throwable extra) {
            return -7;
        }
        return 0;
    }
    

    /**
     * Each pass handles one batch: refetch the server list if a reset is pending, gather requests,
     * and wait if there is nothing to send. Otherwise it runs one exchange, closes the connection,
     * and fails all pending requests if the exchange did not return 0.
     */
    public final void runLoop() throws Throwable {
        while (running) {
            
            
            if (resetPending) {
                fetchConfig();
                closeStreams();
                resetPending = false;
            }
            
            WidgetList requests = new WidgetList();
            // Urgent requests are sent alone; the normal queue is drained only when there were
            // none.
            drainQueue(requests, this.urgentQueue, 1);
            if (requests.size() == 0) {
                drainQueue(requests, this.normalQueue, 1);
            } else {
                // urgent requests go over the secure connection
                secure = true;
            }
            
            // Example: waitMillis 3000 with 1000 ms elapsed since waitStart gives 2000, so the
            // loop waits up to 2000 ms. Once that time is used up, the value is 0 or less and a
            // poll is sent.
            long maxWaitTime = -1;
            if (waitTimed == true) {
                long elapsedTime = System.currentTimeMillis() - waitStart;
                maxWaitTime = waitMillis - elapsedTime;
            }
            
            // The loop waits when nothing is queued and either no poll delay is set and no reply
            // is awaited, or a poll delay still has time left. With no delay and some requests
            // pending, it goes on to send a continue poll.
            if (requests.size() == 0 && (!waitTimed && pendingCount() == 0 || maxWaitTime > 0)) {
                waitForRequests(maxWaitTime);
                continue;
            }
            
            // Only non-secure batches carry cancellations and data messages or fall back to a
            // continue poll, and only they clear the poll delay.
            if (!secure) {
                drainQueue(requests, this.responseQueue, 2);
                drainQueue(requests, this.dataQueue, 1);

                if (requests.size() == 0) {
                    requests = createContinueMessage();
                }
                waitTimed = false;
            }
            
            nodeIndex = 0;
            
            int returnCode = 0;
            
            try {
                // A SecurityException maps to -8, an IOException to -6 and any other Exception to
                // -2; failRequest turns these into reply codes.
                returnCode = exchange(requests);
            } catch (SecurityException ex) {
                returnCode = -8;
            } catch (IOException ex) {
                returnCode = -6;
            } catch (Exception ex) {
                ex.printStackTrace();
                returnCode = -2;
            }

            // Runs after every exchange, whatever its result, so the connection is closed and the
            // timer started in exchange is stopped.
            closeStreams();
            notifyDataError("gprsData");
            if (returnCode != 0) {
                // An abort set by interrupt turns any failure into -5.
                if (aborted) {
                    aborted = false;
                    returnCode = -5;
                }
                failAll(returnCode);
            }
            secure = false;
        }
    }
    
    /**
     * Each close error is ignored and each field is set to null, so a second call does nothing.
     */
    public final void closeStreams() {
        connectionOpen = false;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            inputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            outputStream = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
            connection = null;
        }
    }

    /**
     * Failure replies, those with a negative code, are posted without their bytes and payload.
     */
    public final void dispatch(Message message) {
        if (message.code < 0) {
            message.bytes = null;
            message.payload = null;
        }

        owner.post(message);
    }
    
    /**
     * Builds a new message for a reply node: type 100 when siblingRef is 6, otherwise 60. The node
     * title becomes the label, the node label the text and the node body the bytes; length is the
     * body size, and code defaults to 0 when valueRef is absent.
     */
    public final void deliverResponse(RequestInfo requestInfo, byte[] buffer) {
        TextValue label = requestInfo.title;
        TextValue event = requestInfo.label;
        int type = 60;
        if (requestInfo.siblingRef.value == 6) {
            type = 100;
        }
        Message response = new Message(type, label == null ? null : label.value);
        response.text = event == null ? null : requestInfo.label.value;
        response.data = requestInfo.blob;
        response.sender = null;
        response.bytes = buffer;
        response.payload = null;
        response.offset = 0;
        response.length = requestInfo.childRef.value;
        response.code = requestInfo.valueRef == null ? 0 : requestInfo.valueRef.value;
        dispatch(response);
    }

    /**
     * Adopts userId and jadId from the first reply node only while they are unset, logging each,
     * so later requests carry them as query parameters.
     */
    private void applySession(RequestInfo first) {
        if (userId == null && first.tag != null) {
            userId = first.tag.value;
            listener.logPair("ID", userId);
        }

        if (jadId == -1 && first.attributes != null) {
            jadId = first.attributes.value;
            listener.logPair("JadID", "" + jadId);
        }
    }

    /**
     * Reads one byte at a time so an abort is seen between bytes. Returns -1 if the stream ends
     * first; otherwise it returns the count read, which is less than length when aborted.
     */
    public final int readFully(DataInputStream is, byte[] buffer, int offset, int length) throws Exception {
        int n = 0;
        while (!aborted && n < length) {
            int count = is.read();
            if (count < 0) {
                // stream ended before the buffer was filled
                return -1;
            }
            n++;
            buffer[offset++] = (byte)count;
        }
        return n;
    }

    /**
     * Rejects a negative size or one larger than the whole body before it is used to allocate a
     * buffer; with contentLength 200, a size of 300 fails.
     */
    private static boolean fitsBody(int size, int contentLength) {
        return size >= 0 && size <= contentLength;
    }

    /**
     * POSTs the serialized batch and parses the reply: 5 bytes holding the size N of a serialized
     * node list, then N bytes of that list, then each node's body of childRef bytes in order.
     * Returns 0 when the body is fully consumed and every node handled, -5 on abort, -7 on a
     * non-200 status, and -3 on a size or length mismatch.
     */
    public final int exchange(WidgetList output) throws Throwable {
        String params = "?";
        if (userId != null) {
            params = params + "userid=" + userId + "&";
        }
        if (jadId != -1) {
            params = params + "jadid=" + jadId + "&";
        }
        params = params + "sessionid=" + sessionId;

        WidgetList inputList = null;
        aborted = false;
        int contentLength;
        int cursor;
        try {
            // Counts every attempt, whether it succeeds or not; failRequest treats the first one
            // differently.
            connectAttempts++;
            notifyDataReady("gprsData", 60000);
                
    
            setReading(true);
            connection = null;
            connectionOpen = false;
            // The aborted checks between blocking steps let interrupt end the exchange early with
            // -5.
            if (aborted) { return -5; }
    
            if (secure == false) {
                connection = (HttpConnection) Connector.open("http://" + host + path + params + urlSuffix, Connector.READ_WRITE);
            } else {
                connection = (HttpsConnection) Connector.open("https://" + secureHost + path + params + urlSuffix, Connector.READ_WRITE);
            }
            if (aborted) { return -5; }
            
            HttpConnection httpConnection = (HttpConnection) connection;
            httpConnection.setRequestMethod(HttpConnection.POST);
            
            httpConnection.setRequestProperty("Cache-Control", "no-cache, no-transform");
            httpConnection.setRequestProperty("User-Agent", "UNTRUSTED/1.0,UNTRUSTED/1.0");
            httpConnection.setRequestProperty("Content-Type", "application/binary");
            httpConnection.setRequestProperty("X-Wap-Proxy-Cookie", "none");
            httpConnection.setRequestProperty("Handset", platform);
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            byte[] stream = SerialObject.toBytesOf(output, null);
            httpConnection.setRequestProperty("Content-Length", Integer.toString(stream.length));

            if (aborted) { return -5; }
            
            
            outputStream = ((OutputConnection)httpConnection).openDataOutputStream();
            if (aborted) { return -5; }
            
            outputStream.write(stream);
            if (aborted) { return -5; }
            
            outputStream.flush();

            // Set before waiting for the response, so an interrupt from here on closes the streams
            // to unblock the read.
            connectionOpen = true;
            if (aborted) { return -5; }

            int responseCode = httpConnection.getResponseCode();
            if (aborted) { return -5; }
            
            setReading(false);
    
            if (responseCode != HttpConnection.HTTP_OK) {
                return -7;
            }

            contentLength = (int)((ContentConnection)httpConnection).getLength();
            cursor = 0;
            byte[] inputBuffer = new byte[5];
            IntValue requestSize = new IntValue(0);
            int processed = 0;
            RequestInfo node = null;
            setReading(true);
            if (aborted) { return -5; }

            inputStream = ((InputConnection)httpConnection).openDataInputStream();
            if (aborted) { return -5; }
            setReading(false);
            // cursor counts the bytes read, and processed counts the bytes of completed parts.
            // Example: N 40 and two nodes with 10- and 20-byte bodies take cursor through 5, 45,
            // 55 and 75; with a content length of 75 and both nodes handled, the exchange returns
            // 0.
            while (!aborted) {
                setReading(true);
                int count;
                if (cursor >= contentLength || (count = readFully(inputStream, inputBuffer, 0, inputBuffer.length)) == -1) {
                    break;
                }
                cursor += count;
                setReading(false);
                if (cursor == 5) {
                    // the first five bytes give the size of the node list that follows
                    requestSize = (IntValue) SerialObject.fromBytesRange(inputBuffer, 0, 5, null);
                    if (!fitsBody(requestSize.value, contentLength)) {
                        return -3;
                    }
                    processed += 5;
                    inputBuffer = new byte[requestSize.value];
                } else if (cursor == 5 + requestSize.value) {
                    inputList = (WidgetList) SerialObject.fromBytesRange(inputBuffer, 0, requestSize.value, null);
                    nodeIndex = 0;
                    node = (RequestInfo) inputList.get(nodeIndex);
                    applySession(node);
                    if (!fitsBody(node.childRef.value, contentLength)) {
                        return -3;
                    }
                    inputBuffer = new byte[node.childRef.value];
                    processed += requestSize.value;
                }
                if (node != null) {
                    // A type-5 node ends parsing: its body is not read, but it is counted as
                    // consumed, plus one byte.
                    if (node.siblingRef.value == 5) {
                        cursor += node.childRef.value + 1;
                        nodeIndex++;
                        break;
                    }
                    if (cursor == processed + node.childRef.value) {
                        processed += node.childRef.value;
                        if (node.siblingRef.value == 4) {
                            // the body holds the time to wait before the next poll
                            cursor++;
                            nodeIndex++;
                            waitTimed = true;
                            waitMillis = 0;
                            try {
                                // waitMillis stays 0 if the body does not decode as an IntValue,
                                // so runLoop waits for no time and polls at once.
                                waitMillis = ((IntValue) SerialObject.fromBytes(inputBuffer, null)).value;
                            } catch (Exception ex) {
                            }
                            waitStart = System.currentTimeMillis(); 
                        
                            break;
                        }
                        // A node with keyRef -1 and code -7 ends the exchange as if it had been
                        // aborted.
                        if (node.keyRef.value == -1 && (node.valueRef == null ? 0 : node.valueRef.value) == -7) {
                            return -5;
                        }
                        
                        // A type-2 node fills the pending request with its body and dispatches it.
                        // Types 3 and 6 produce a new message through deliverResponse whether or
                        // not a pending request matched, and the pending entry is removed in every
                        // case.
                        Message message = (Message) pendingRequests.remove(new Integer(node.keyRef.value));
                        if (message != null) {
                            if (node.siblingRef.value == 2) {
                                message.payload = null;
                                message.bytes = inputBuffer;
                                message.offset = 0;
                                message.length = node.childRef.value;
                                message.code = node.valueRef == null ? 0 : node.valueRef.value;
                                dispatch(message);
                            } else if (node.siblingRef.value == 3 || node.siblingRef.value == 6) {
                                deliverResponse(node, inputBuffer);
                            }
                        } else if (node.siblingRef.value == 3 || node.siblingRef.value == 6) {
                            deliverResponse(node, inputBuffer);
                        }
                        nodeIndex++;
                        
                        // The next node's buffer is sized from its childRef after the same bounds
                        // check.
                        if (nodeIndex < inputList.size()) {
                            node = (RequestInfo) inputList.get(nodeIndex);
                            if (!fitsBody(node.childRef.value, contentLength)) {
                                return -3;
                            }
                            inputBuffer = new byte[node.childRef.value];
                            continue;
                        }
                        node = null;
                    }
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            return -5;
        }

        // the whole body must be read and every node handled
        if (contentLength == cursor && nodeIndex == inputList.size()) {
            return 0;
        }
        return -3;
    }

    public final void notifyDataReady(String name, int timeout) {
        listener.startTimer("GPRS", name, timeout, 1, true, null);
    }

    public final void notifyDataError(String name) {
        listener.stopTimer("GPRS", name);
    }

    public final void setListener(ResponseHandler listener, int logType) {
        this.listener = listener;
        logLevel = logType;
    }


    public final void logInfo(String string) {
        if (listener != null) {
            listener.logMessage(string);
        }
    }
    
    
    public final void logError(Exception exception) {
        if (listener != null) {
            listener.describeError(exception, logLevel);
        }
    }



    /**
     * Records for interrupt whether the thread is in a blocking step, and throws once shutdown has
     * cleared running, so a stopped session leaves exchange at its next step.
     */
    public final void setReading(boolean reading) throws Exception {
        try {
            synchronized(lock) {
                inRead = reading;
            }
        } catch (Exception ex) {
        }
        if (running == false) {
            throw new Exception();
        }
    }
        
    /**
     * Overrides Thread.interrupt: during a read on an open connection it closes the streams,
     * during a read before that it interrupts the thread, and in every case it sets aborted so
     * exchange and readFully stop.
     */
    public void interrupt() {
        try {
            synchronized(lock) {
                if (inRead) {
                    if (connectionOpen) {
                        closeStreams();
                    } else {
                        super.interrupt();
                    }
                }
                aborted = true;
            }
        } catch (Exception ex) {}
    }

}
