/*
 * Routes each line to the manager's log; mode 0 also accumulates it.
 */
package unnamed;

import java.util.function.Consumer;

/** Output lines for RuntimeManager: mode 0 collects the native check's output as the status message, mode 1 logs. */
public final class LineConsumer implements Consumer<String> {
    public final RuntimeManager manager;
    public final byte mode;

    public LineConsumer(RuntimeManager manager, byte mode) {
        this.manager = manager;
        this.mode = mode;
    }

    @Override
    public void accept(String line) {
        if (mode == 0) {
            String previous = manager.statusMessage;
            // Lines are joined with no separator; the first line replaces a null message.
            manager.statusMessage = previous == null ? line : previous + line;
        }
        manager.appendLog(line);
    }
}
