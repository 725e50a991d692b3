/*
 * Holds timed entries identified by key and group, and fires them through EventDispatcher when
 * they fall due. schedule and cancel only queue requests, and tick applies them in arrival order.
 * tick then fires the entries due within the next 100 ms, one-shot entries before persistent ones.
 * It leaves delay and nextFireTime at the nearest later expiry.
 */
package unnamed;

import java.util.Vector;

public final class EventScheduler {
  public Vector oneShot;
  public Vector repeating;
  public FifoQueue queue;
  /**
   * Milliseconds to the nearest expiry. process resets it to 1000000 and only smaller values
   * replace it, so the int casts stay in range.
   */
  public int delay;
  public EventDispatcher callback;
  public long lastTime;
  public long nextFireTime;
  public boolean processOneShot = true;

  public EventScheduler(EventDispatcher callback) {
    this.callback = callback;
    this.oneShot = new Vector();
    this.repeating = new Vector();
    this.queue = new FifoQueue();
    this.delay = 1000000;
    this.nextFireTime = System.currentTimeMillis() + 1000000L;
  }

  public final void schedule(String key, String group, int interval, int retries, boolean persistent, Object payload) {
    TimedEntry e = new TimedEntry(key, group, interval, retries, persistent, payload);
    this.queue.push(e);
  }

  public final void cancel(String key, String group) {
    // An interval of -1 marks a cancel request for drainQueue; a null group cancels the key in every
    // group.
    TimedEntry e = new TimedEntry(key, group, -1, -1, false, null);
    this.queue.push(e);
  }

  public final void tick() {
    this.lastTime = System.currentTimeMillis();
    this.drainQueue();
    // Entries due within 100 ms of now fire on this tick instead of waiting for the next one.
    this.process(this.lastTime + 100L);
  }

  // Entries with a positive interval are (re)scheduled, the others cancel matching entries.
  private void drainQueue() {
    TimedEntry e = (TimedEntry)this.queue.pop();

    while(e != null) {
      if (e.interval > 0) {
        this.addEvent(e);
      } else {
        this.removeMatching(e);
      }

      e = (TimedEntry)this.queue.pop();
    }

  }

  // Fires due entries, drops exhausted ones and tracks the nearest upcoming fire time.
  private void processList(Vector list, long currentTime) {
    int i = 0;

    while(i < list.size()) {
      TimedEntry e = (TimedEntry)list.elementAt(i);
      if (e.expiresAt <= currentTime) {
        // The last argument counts firings: it is 1 when retries equals maxRetries, and it grows
        // by one for each spent retry.
        EventDispatcher.schedule(e.key, e.group, e.payload, e.maxRetries - e.retries + 1);

        // Steps over every missed interval but dispatches only once, and each step spends a retry.
        // Example: interval 100, expiresAt 1000 and currentTime 1350 end at 1400 after four steps.
        // A maxRetries of 0 or less means there is no retry limit.
        do {
          if (e.expiresAt > currentTime) {
            break;
          }

          e.expiresAt = e.expiresAt + e.interval;
          --e.retries;
        } while(e.maxRetries <= 0 || e.retries > 0);
      }

      if (e.maxRetries > 0 && e.retries <= 0) {
        list.removeElementAt(i);
        // Step back so that the element shifted into slot i is checked next.
        --i;
      } else if (e.expiresAt - currentTime < this.delay) {
        this.delay = (int)(e.expiresAt - currentTime);
        this.nextFireTime = e.expiresAt;
      }

      ++i;
    }

  }

  private void process(long currentTime) {
    this.delay = 1000000;
    this.nextFireTime = System.currentTimeMillis() + this.delay;
    if (this.processOneShot) {
      this.processList(this.oneShot, currentTime);
    }

    this.processList(this.repeating, currentTime);
  }

  private void addEvent(TimedEntry e) {
    // Removing first makes scheduling an existing key and group replace that entry rather than add
    // a second one.
    this.removeMatching(e);
    if (e.persistent) {
      this.repeating.addElement(e);
    } else {
      this.oneShot.addElement(e);
    }

    long now = System.currentTimeMillis();
    // A shorter interval pulls the next wake-up in. Example: delay 1000, 300 ms since lastTime and
    // interval 500 give remaining 700, so delay becomes 500.
    long remaining = this.delay - (now - this.lastTime);
    if (remaining > e.interval) {
      this.delay = e.interval;
      this.lastTime = now;
      this.nextFireTime = now + this.delay;
    }

  }

  private void removeMatching(TimedEntry e) {
    String targetKey = e.key;
    String targetGroup = e.group;

    int i;
    for(i = 0; i < this.oneShot.size(); ++i) {
      TimedEntry scheduled;
      if ((scheduled = (TimedEntry)this.oneShot.elementAt(i)).key.equals(targetKey) && (targetGroup == null || scheduled.group.equals(targetGroup))) {
        this.oneShot.removeElementAt(i);
        --i;
      }
    }

    for(i = 0; i < this.repeating.size(); ++i) {
      TimedEntry scheduled;
      if ((scheduled = (TimedEntry)this.repeating.elementAt(i)).key.equals(targetKey) && (targetGroup == null || scheduled.group.equals(targetGroup))) {
        this.repeating.removeElementAt(i);
        --i;
      }
    }

  }
}
