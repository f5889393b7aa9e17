package unnamed;

/** Work run on a background thread; its result goes to a {@link ResultCallback2} on the main thread. */
public interface ProgressCallback {
    Object run() throws Exception;
}
