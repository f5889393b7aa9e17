/*
 * A checked exception carrying a message and its underlying cause.
 */
package unnamed;

/** The guest could not be launched (the GPU service did not come up). */
public final class RuntimeLaunchException extends Exception {
    public RuntimeLaunchException(String message, Throwable cause) {
        super(message, cause);
    }
}
