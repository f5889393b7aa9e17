/*
 * Static check helpers that never return normally. warn throws IllegalArgumentException and the
 * other three throw IllegalStateException with the given message.
 */
package unnamed;

/** Failed-check helpers of the runtime: each throws (IllegalArgumentException for warn, IllegalStateException else). */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void error(String message) {
        throw new IllegalStateException(message);
    }

    public static void warn(String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * info and log also throw, just like error, so a call to any of them ends the caller's path.
     */
    public static void info(String message) {
        throw new IllegalStateException(message);
    }

    public static void log(String message) {
        throw new IllegalStateException(message);
    }
}
