/*
 * A subtype of IOException, so existing IOException handlers also catch it. It carries only a
 * message.
 */
package unnamed;

import java.io.IOException;

/** A request to the guest that could not be made or that the guest answered with an error. */
public final class ControlException extends IOException {
    public ControlException(String message) {
        super(message);
    }
}
