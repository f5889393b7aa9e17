/*
 * A Consumer bound to one launch generation. Each accepted config is forwarded to
 * updateLaunchConfig with that generation attached, the same way for any mode.
 */
package unnamed;

import java.util.function.Consumer;

/** Takes the install progress of one launch generation into RuntimeManager's launch state. */
public final class CompletionListener implements Consumer<LaunchConfig> {
    public final RuntimeManager manager;
    public final long generation;
    public final byte mode;

    public CompletionListener(RuntimeManager manager, long generation, byte mode) {
        this.manager = manager;
        this.generation = generation;
        this.mode = mode;
    }

    @Override
    public void accept(LaunchConfig config) {
        manager.updateLaunchConfig(generation, config);
    }
}
