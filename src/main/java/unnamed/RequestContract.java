/*
 * A runnable whose run does nothing; the kind byte is stored and never read.
 */
package unnamed;

/** The display's callback for a hardware permission answer (kind 15): the display has nothing to follow up. */
public final class RequestContract implements Runnable {
    public final byte kind;

    public RequestContract(byte kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
