package unnamed;

/** Takes the result (or the exception) of a {@link ProgressCallback} on the main thread. */
public interface ResultCallback2 {
    void accept(Object result);
}
