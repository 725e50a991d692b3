/*
 * Gives ListFileParser its input as classpath resource streams from getResourceAsStream.
 */
package unnamed;

import java.io.InputStream;

public final class ClassResourceParser
        extends ListFileParser {

    public final InputStream openResource(final String path) {
        return getClass().getResourceAsStream(path);
    }

}
