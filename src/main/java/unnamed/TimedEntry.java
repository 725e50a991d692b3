package unnamed;

// Entry with an expiry time and a retry count
public final class TimedEntry {

    public TimedEntry(final String key, final String label,
                      final int ttl, final int maxRetries,
                      final boolean persistent, final Object source) {
        this.key = key;
        this.group = label;
        this.ttl = ttl;
        this.maxRetries = maxRetries;
        // The remaining retries start at the maximum.
        retries = maxRetries;
        // Expiry is fixed at construction, e.g. created at 1000 ms with ttl 500 expires at 1500.
        expiresAt = System.currentTimeMillis() + ttl;
        this.persistent = persistent;
        this.payload = source;
    }

    // Identifier for this entry
    public String key;

    // Time-to-live in milliseconds and remaining retries
    public int ttl;
    public int retries;

    // Time at which this entry expires
    public long expiresAt;

    public boolean persistent;
    public Object payload;
    public String group;
    public int maxRetries;

}
