package unnamed;

/** Told when work handed to an executor is done. */
public interface ExecutorListener {
}
