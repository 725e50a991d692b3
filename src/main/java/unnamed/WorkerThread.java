/*
 * A low-priority background thread. runPhase alternates two polls: both call
 * ImageLoader.loadPending and refresh the screen when it reports work, and every second poll first
 * pushes pending EventDispatcher data. After each poll, cyclePhases runs tick, a yield and an idle
 * wait in order. tick sleeps on the queue.queue monitor unless work is waiting, fires due
 * scheduler events and renders. interrupt, wake and halt notify that monitor to end a sleep early.
 * CanvasManager.switchScreen reads the static sleeping flag.
 */
package unnamed;

public final class WorkerThread extends Thread {

    /**
     * Cleared by halt; every loop checks it, so the thread ends after its current step.
     */
    public boolean running = true;
    public boolean active = false;
    public int idleWaitMs = 250;
    public EventDispatcher game;
    /**
     * The constructor replaces this with AppConfig.workerSleepMillis.
     */
    public static int maxSleepMs = 50000;
    public static long lastWaitMs = 0;
    public static boolean sleeping = false;
    /**
     * Grows by one each alternate poll and is lowered to ImageLoader.pendingCount when above it;
     * shouldSkipWait skips the sleep while pendingCount exceeds it.
     */
    private int idleCounter = 0;
    public EventScheduler queue = null;
    /**
     * Set before each step of cyclePhases, and reset to PHASE_TICK by waitFor after a completed
     * wait.
     */
    public int phase = 0;
    private static final int PHASE_TICK = 0;
    private static final int PHASE_YIELD_A = 1;
    private static final int PHASE_YIELD_B = 2;
    private static final int PHASE_IDLE = 3;
    private static final int IMAGE_POLL_ALT = 0;
    private static final int IMAGE_POLL_MAIN = 1;

    /**
     * CanvasManager.errorLogger must be set first. Code 24 is WORKER in
     * EventConstants.messageNames.
     */
    public WorkerThread(EventDispatcher game) {
        this.game = game;
        this.queue = new EventScheduler(game);
        setPriority(MIN_PRIORITY);
        CanvasManager.errorLogger.traceEvent("start", 24, 1, 0);
        maxSleepMs = AppConfig.workerSleepMillis;
    }

    /**
     * processLoop only returns by throwing or once running is false. This loop restarts it after a
     * Throwable, so the thread lives until halt.
     */
    public final void run() {
        active = true;
        while (running) {
            try {
                processLoop();
            } catch (Throwable e) {
                LoggerBase.logger.onMessage("Exception in Worker");
                CanvasManager.errorLogger.onThrowable(e, 5);
            }
        }
        active = false;
    }

    /**
     * InterruptedException is ignored and the loop goes on; other throwables are reported with
     * code 5.
     */
    private void processLoop() throws InterruptedException {
        while (running) {
            try {
                runPhase();

            } catch (Throwable e) {
                if (e instanceof InterruptedException) {
                    continue;
                }
                CanvasManager.errorLogger.onThrowable(e, 5);
                LoggerBase.logger.onMessage("Exception in Worker");
                LoggerBase.logger.describeError(e, 5);
            }
        }
    }

    /**
     * Skips the sleep when data is still undispatched, image work is above idleCounter, the
     * scheduler queue is non-empty, or the next timer is due within 100 ms.
     */
    private boolean shouldSkipWait() {
        boolean z = (EventDispatcher.pending.size() > EventDispatcher.pendingIndex)
                || ImageLoader.pendingCount > idleCounter;
        z = (z || queue.queue.size() > 0
                || queue.nextFireTime <= System.currentTimeMillis() + 100);
        if (idleCounter > ImageLoader.pendingCount) {
            idleCounter = ImageLoader.pendingCount;
        }
        return z;
    }

    /**
     * Waits min(queue.delay, maxWait); a delay of 200 with maxWait 50000 gives 200 ms. A value of
     * 0 makes Object.wait block until a notify, and a negative value throws
     * IllegalArgumentException.
     */
    private void waitFor(int maxWait) {
        try {
            synchronized (queue.queue) {
                lastWaitMs = queue.delay < maxWait ? queue.delay : maxWait;
                queue.queue.wait(lastWaitMs);
                phase = PHASE_TICK;
                sleeping = false;
            }
        } catch (InterruptedException e) {

        }


    }

    private void tick() {

        if (!shouldSkipWait()) {
            waitFor(maxSleepMs);
        }
        if (queue.queue.size() > 0
                || queue.nextFireTime <= System.currentTimeMillis() + 100) {
            queue.tick();
        }
        // Rendering is skipped while errorLogger reports it is starting.
        if (!CanvasManager.errorLogger.isStarting()) {
            flushScreen();
        }

    }

    private void idleWait() {
        // Waits only while game.paused is true and the thread is running.
        if (!game.paused || !running) {
            return;
        }
        sleeping = true;
        waitFor(idleWaitMs);
    }

    private static void yieldThread() {
        Thread.yield();

    }

    /**
     * A step that throws has already advanced phase, so the next call resumes at the following
     * step. waitFor resets phase to PHASE_TICK, so a step that waits restarts the cycle at tick.
     * Control returns to runPhase's polls only after an idle step that does not wait.
     */
    private void cyclePhases() {
        while (phase < PHASE_IDLE) {
            switch (phase) {
                case PHASE_TICK:
                    phase = PHASE_YIELD_A;
                    tick();
                    break;
                case PHASE_YIELD_A:
                    phase = PHASE_YIELD_B;
                    yieldThread();
                    break;
                case PHASE_YIELD_B:
                    phase = PHASE_IDLE;
                    idleWait();
                    break;
            }

        }
        phase = PHASE_TICK;
    }

    private void runPhase() {
        int poll = 0;
        while (running) {
            switch (poll) {
                case IMAGE_POLL_ALT:
                        if (ImageLoader.loadPending() > 0) {
                            MobiletBase.generation++;
                            CanvasManager.errorLogger.refreshScreen();
                        }

                    idleCounter++;
                    break;

                case IMAGE_POLL_MAIN:

                    if (EventDispatcher.pendingIndex < EventDispatcher.pending.size()) {
                        pushPendingData();
                    }

                    if (ImageLoader.loadPending() > 0) {
                        MobiletBase.generation++;
                        CanvasManager.errorLogger.refreshScreen();
                    }
                    break;


            }
            poll = (poll + 1) % 2;
            cyclePhases();
        }
    }

    /**
     * Overrides Thread.interrupt, so the thread's interrupt status is never set. It notifies one
     * waiter on queue.queue, ending a waitFor early.
     */
    public final void interrupt() {
        try {
            synchronized (queue.queue) {
                queue.queue.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pushPendingData() {
        EventDispatcher.pushData();
    }

    /**
     * running is cleared before the notify, so the woken thread sees it and leaves its loops.
     */
    public final void halt() {
        running = false;
        active = false;
        interrupt();
    }

    private static void flushScreen() {
        CanvasManager.errorLogger.renderMobilet(null, true);
    }

    /**
     * Does nothing when forceRedraw is false.
     */
    public final void wake(boolean forceRedraw) {
        if (forceRedraw) {
            interrupt();
        }
    }

    public final void post(String owner, String timer, int intervalMs, int count, boolean persistent, Object tag) {
        queue.schedule(owner, timer, intervalMs, count, persistent, tag);
    }

    public final void postSimple(String owner, String timer) {
        queue.cancel(owner, timer);
    }
}
