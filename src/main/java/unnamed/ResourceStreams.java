package unnamed;

import java.io.InputStream;

/**
 * Static helper for loading bundled resources by name.
 */
public final class ResourceStreams {

    // Returns an input stream for the given resource name
    public static InputStream openStream(final String name) {
        InputStream stream = null;

        try {
            // Lookup goes through String's class, so the name is resolved against that class; any
            // exception yields null.
            stream = name.getClass().getResourceAsStream(name);
        } catch (final Exception e) {
        }

        return stream;
    }

}
