/*
 * Logs field values and errors only for the active nonzero session id, skipping any entry whose
 * text equals the last text stored for that field. All methods lock on the class, so they share
 * lastValues safely across threads.
 */
package unnamed;

public abstract class SessionLogger {
    public static boolean loggingEnabled;
    public static String logTag;
    public static long activeSessionId;
    /**
     * Keyed by field name; holds the last logged text per field and is never cleared here.
     */
    public static final java.util.LinkedHashMap lastValues = new java.util.LinkedHashMap();

    public static synchronized void recordValue(long sessionId, String field, String value) {
        // For example, with activeSessionId 5, recordValue(5, "rate", "48000") twice logs only
        // once; a null value throws here.
        if (sessionId == 0 || sessionId != activeSessionId || value.equals(lastValues.get(field))) {
            return;
        }
        lastValues.put(field, value);
        android.util.Log.i(StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, "") + field
                + StringDecoder.decode(new byte[]{}, "")
                + value);
    }

    public static synchronized boolean isActive(long sessionId) {
        // Only this check requires loggingEnabled; the record methods ignore it.
        return loggingEnabled && sessionId != 0 && activeSessionId == sessionId;
    }

    public static synchronized void recordError(long sessionId, String field, Exception error) {
        String message = StringDecoder.decode(new byte[]{}, "") + error.getClass().getSimpleName()
                + StringDecoder.decode(new byte[]{}, "");
        if (sessionId == 0 || sessionId != activeSessionId || message.equals(lastValues.get(field))) {
            return;
        }
        // recordValue stores and info-logs the message first, re-entering the reentrant class
        // lock; the warning below then adds the stack trace.
        recordValue(sessionId, field, message);
        android.util.Log.w(StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, "").concat(field), error);
    }
}
