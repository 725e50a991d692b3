package unnamed;

import java.io.InputStream;

/**
 * Resolves resource paths relative to this class.
 */
public final class ClassResourceParser
        extends ResourceParser2 {

    public final InputStream openResource(final String path) {
        return getClass().getResourceAsStream(path);
    }

}
