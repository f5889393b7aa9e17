/*
 * A single blocking call that returns the fetched text; transport failures arrive as IOException.
 */
package unnamed;

import java.io.IOException;

/** Fetches a small text document (the update information). */
public interface TextFetcher {
    String fetchText() throws IOException;
}
