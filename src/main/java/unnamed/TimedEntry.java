package unnamed;

// Entry with an expiry time and a retry count
public final class TimedEntry {

    public TimedEntry(final String key, final String group,
                      final int interval, final int maxRetries,
                      final boolean persistent, final Object payload) {
        this.key = key;
        this.group = group;
        this.interval = interval;
        this.maxRetries = maxRetries;
        // The remaining retries start at the maximum.
        retries = maxRetries;
        // Expiry is fixed at construction, e.g. created at 1000 ms with interval 500 expires at 1500.
        expiresAt = System.currentTimeMillis() + interval;
        this.persistent = persistent;
        this.payload = payload;
    }

    // Identifier for this entry
    public String key;

    // Interval in milliseconds and remaining retries
    public int interval;
    public int retries;

    // Time at which this entry expires
    public long expiresAt;

    public boolean persistent;
    public Object payload;
    public String group;
    public int maxRetries;

}
