/*
 * Routes the incoming events of a mobilet manager to handlers, and runs the GPRS session and the
 * worker thread that feed it. Producers call post or schedule, which put a Message on the shared
 * eventQueue and call session.resumeAll; drainQueue then takes messages off the queue and
 * dispatches each one by its messageType. Incoming data messages are stored in the static pending
 * vector, and pushData writes them out one at a time from the worker. Most state is static, so
 * each new EventDispatcher replaces session, scheduler, pending and eventQueue for every caller.
 */
package unnamed;

import java.util.Vector;

public final class EventDispatcher
{
    public boolean paused = false;

    // Data
    public static Vector pending;
    /**
     * Index of the next pending message that pushData will write; entries before it have already
     * been nulled.
     */
    public static int pendingIndex;
    public WorkerThread worker;
    public static MobiletManager session;
    public static GprsSession scheduler;
    public static ResourceLoader loader;
    public static MessageQueue eventQueue;

    /**
     * Order matters: the queue must exist before the GPRS session starts, and pending must exist
     * before the worker starts.
     */
    public EventDispatcher(MobiletManager manager)
    {
        session = manager;

        // Queue of incoming events, made before the threads that post to it start
        eventQueue = new MessageQueue();

        // Start the GPRS session
        scheduler = new DefaultGprsSession(this, AppConfig.serverUrl, AppConfig.secureServerUrl,
                                      AppConfig.servicePath);

        scheduler.setBackup(AppConfig.fallbackServerUrl, AppConfig.ipListPath);
        scheduler.setListener(manager, 3);
        scheduler.urlSuffix = AppConfig.proxyHost;
        scheduler.start();

        // Start the worker thread; pushData starts again at the new vector's first item.
        pending = new Vector();
        pendingIndex = 0;

        worker = new WorkerThread(this);
        worker.start();
    }

    public final void stopAll()
    {
        // Stop the GPRS session and the worker
        scheduler.shutdown();
        worker.halt();

        // Wait until things are done
        int count = 0;

        // Polls at most 20 times, about 100 ms apart, so it waits roughly 2 seconds and then
        // returns whether or not the worker has stopped.
        while (worker.active == true)
        {
            count++;

            if (count > 20)
            {
                // Timeout
                break;
            }

            try
            {
                Thread.sleep(100);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Synchronized, so only one thread drains at a time. Messages posted during a drain are
     * handled in the same call, because the loop runs until dequeue returns null.
     */
    public final synchronized void drainQueue()
    {
        Message msg;

        while ((msg = (Message) eventQueue.dequeue()) != null)
        {
            dispatch(msg);
        }
    }

    private void dispatch(Message msg)
    {
        // Type 30 comes from schedule. The handleLoad branches act only on types 11, 10, 60 and
        // 100, so any other type routed there has no effect.
        switch (msg.messageType)
        {
            case 90: // AUTOEVENT
                handleAutoEvent(msg);
                break;

            case 30: // SCHEDULE
                handleSchedule(msg);
                break;

            case 40:
            case 10:
            case 100:
            case 60:
                handleLoad(msg);
                break;

            case 20:
                handleOpen(msg);
                break;

            case 80:
                // only drain the queue
                break;

            case 11: // LOAD
                handleLoad(msg);
        }
    }

    private static void handleAutoEvent(Message msg)
    {
        try
        {
            // The sender holds the key code as an IntValue; a sender of any other type throws and
            // is logged here.
            session.handleKey(((IntValue) msg.sender).value, 4);
        }
        catch (Exception ex)
        {
            LoggerBase.logger.onMessage("Exception in ConsumeAutoEvent");
            LoggerBase.logger.describeError(ex, 6);
        }
    }

    private void handleLoad(Message msg)
    {
        try
        {
            if (msg.messageType == 11) // LOAD
            {
                // Load runs between begin and end notifications; on failure the message is
                // reposted with code -9 and without its data, so it comes back as a failed load.
                boolean errorHandled = false;
                session.handleMessage(msg, true);

                try
                {
                    if ((msg.text != null) && (msg.text.compareTo("update") == 0))
                    {
                        // For an update, sender is a WidgetList whose first element is the version
                        // string passed to applyUpdate.
                        WidgetList updateList = (WidgetList) msg.sender;
                        TextValue versionValue = (TextValue) updateList.get(0);
                        updateList.get(1);
                        session.applyUpdate(versionValue.value, msg.bytes);
                    }
                    else
                    {
                        TextValue mobiletName = (TextValue) msg.sender;
                        session.addMobilet(mobiletName.value, msg.bytes);
                    }
                }
                catch (Exception ex)
                {
                    errorHandled = true;

                    // We can go on in case where we fail to load a mobilet.
                    LoggerBase.logger.onMessage("Exception in ConsumeGPRS load code.");
                    LoggerBase.logger.describeError(ex, 6);
                }

                session.handleMessage(msg, false);

                if (errorHandled == true)
                {
                    msg.code = -9;
                    msg.bytes = null;
                    session.dispatcher.post(msg);
                }
            }
            else if (msg.messageType == 10)
            {
                // The target is looked up before the begin notification, so a message for an
                // unknown mobilet still gets begin and end notifications but is not delivered.
                MobiletBase target = (MobiletBase) session.mobiletsByName.get(msg.label);

                session.handleMessage(msg, true);

                if (target != null)
                {
                    // Raw bytes are decoded only when no decoded object is already present, with
                    // the target as decoding context. Example: offset 4 and length 10 decode
                    // bytes[4..13] into payload.
                    if ((msg.payload == null) && (msg.bytes != null))
                    {
                        msg.payload = SerialObject.fromBytesRange(msg.bytes, msg.offset, msg.length, target);
                    }

                    if ((msg.sender == null) && (msg.data != null))
                    {
                        msg.sender = SerialObject.fromBytesRange(msg.data, 0, msg.data.length, target);
                    }

                    // The raw arrays are cleared, so the mobilet receives only the decoded
                    // objects.
                    msg.bytes = null;
                    msg.data = null;
                    target.deliverResponse(msg);
                }

                session.handleMessage(msg, false);
            }
            else if (msg.messageType == 60)
            {
                // Messages with a negative code are dropped. The rest are queued for pushData, and
                // the worker is restarted or woken so that it picks them up.
                if (msg.code >= 0)
                {
                    if ((msg.sender == null) && (msg.data != null))
                    {
                        msg.sender = SerialObject.fromBytesRange(msg.data, 0, msg.data.length, null);
                    }

                    pending.addElement(msg);
                    restartWorker();
                }
            }
            else if (msg.messageType == 100)
            {
                MobiletManager.resolveMessageData(msg);
            }
        }
        catch (Exception ex)
        {
            LoggerBase.logger.onMessage("Exception in ConsumeGPRS");
            LoggerBase.logger.describeError(ex, 6);
        }
    }

    private static void handleOpen(Message msg)
    {
        MobiletBase target = (MobiletBase) session.mobiletsByName.get(msg.label);

        if (target != null)
        {
            // Target msg to app that is still around
            target.deliverResponse(msg);
        }
        else
        {
            // No target: close all mobilets and load the target again
            session.closeAllMobilets(false);

            // After the reload the lookup is repeated; if the mobilet still isn't registered, the
            // message is dropped.
            session.loadMobilet(msg.label, null, null, false, false, "-1", 0);
            target = (MobiletBase) session.mobiletsByName.get(msg.label);

            if (target != null)
            {
                target.deliverResponse(msg);
            }
        }
    }

    private static void handleSchedule(Message msg)
    {
        try
        {
            if (msg.label.equals("GPRS"))
            {
                // Wake the GPRS session
                scheduler.interrupt();
            }
            else if (msg.label.equals(WidgetServices.timerOwner))
            {
                // Ignored
            }
            else
            {
                // The payload must be an IntValue firing count, as schedule builds it.
                session.schedule(msg.label, msg.text, msg.tag, ((IntValue) msg.payload).value);
            }
        }
        catch (Exception ex)
        {
            LoggerBase.logger.onMessage("Exception in ConsumeScheduler");
            LoggerBase.logger.describeError(ex, 6);
        }
    }

    public static void submit(Message request)
    {
        // Requests marked done go to the scheduler with the argument 2, and all others go with 0.
        if (request.done)
        {
            scheduler.enqueue(request, 2);
        }
        else
        {
            scheduler.enqueue(request, 0);
        }
    }

    public final void enqueue(String owner, String timer, int intervalMs, int count, boolean persistent, Object tag)
    {
        // Queue the timer
        worker.post(owner, timer, intervalMs, count, persistent, tag);
    }

    public final void requestLoad(String owner, String timer)
    {
        worker.postSimple(owner, timer);
    }

    public final void post(Message msg)
    {
        // Queue the msg
        eventQueue.enqueue(msg);
        // Called after the enqueue, so the manager resumes with the message already in the queue.
        session.resumeAll();
    }

    /**
     * Builds a type-30 message that handleSchedule unpacks: label is the owner, text is the timer,
     * and payload is the count.
     */
    public static void schedule(String owner, String timer, Object tag, int count)
    {
        Message msg = new Message(30, owner); // SCHEDULE

        msg.text = timer;
        msg.tag = tag;
        msg.payload = new IntValue(count);

        eventQueue.enqueue(msg);
        session.resumeAll();
    }

    public final void restartWorker()
    {
        // A worker thread that has died is flagged as stopped and replaced. The final interrupt
        // runs in either case and wakes the current worker.
        if (worker.isAlive() == false)
        {
            worker.running = false;
            worker.interrupt();
            worker = new WorkerThread(this);
            worker.start();
        }

        worker.interrupt();
    }

    public final void setPaused(boolean active)
    {
        worker.queue.processOneShot = active;
        // The next tick looks at the one-shot timers again, and resuming wakes the worker for it:
        // a wait worked out while paused leaves them out.
        worker.queue.nextFireTime = 0;
        worker.wake(active);
    }

    /**
     * Handles at most one pending message per call. Example: with size 3 and pendingIndex 1, it
     * handles element 1 and leaves pendingIndex at 2.
     */
    public static void pushData()
    {
        Message msg;

        if (pendingIndex < pending.size())
        {
            CanvasManager.errorLogger.logPairQuiet("WorkerThread",
                                                   "PushData:Start:id:" + pendingIndex + "size:" + pending.size());

            CanvasManager.errorLogger.logCoded(null, 3, 1, 0);

            msg = (Message) pending.elementAt(pendingIndex);

            // Code 3 goes to writeRangeOption and code 2 goes to writeRangeDirect; a message with
            // any other code is only skipped.
            if (msg.code == 3)
            {
                session.writeRangeOption(msg.label, ((TextValue) msg.sender).value, msg.bytes, msg.offset, msg.length,
                                         true);
            }

            if (msg.code == 2)
            {
                session.writeRangeDirect(msg.label, ((TextValue) msg.sender).value, msg.bytes, msg.offset, msg.length,
                                         true);
            }

            // The slot is nulled to release the message, but the vector keeps its size, so the
            // indexes stay valid.
            pending.setElementAt(null, pendingIndex++);
            CanvasManager.errorLogger.logCoded(null, 3, 2, 0);
            CanvasManager.errorLogger.logPairQuiet("WorkerThread", "PushData:End:id:" + pendingIndex + "size:" + pending.size());
        }
    }
}
