/*
 * Immutable value holding when the record was written, the runtime's process id and the hdc port,
 * all fixed by the constructor.
 */
package unnamed;

/** The runtime's endpoint record: when it was written, the runtime's pid and the hdc port. */
public final class StoredPort {
    public final long timestamp;
    public final int pid;
    public final int port;

    public StoredPort(long timestamp, int pid, int port) {
        this.timestamp = timestamp;
        this.pid = pid;
        this.port = port;
    }
}
