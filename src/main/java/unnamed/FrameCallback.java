/*
 * Adapts a TaskDispatcher to a Choreographer frame callback and runs it on the next frame.
 */
package unnamed;

import android.view.Choreographer;

/** Runs the frame step of the animations on the next frame. */
public final class FrameCallback implements Choreographer.FrameCallback {
    public final TaskDispatcher task;

    public FrameCallback(TaskDispatcher task) {
        this.task = task;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // The frame time is not passed on. Choreographer runs each posted callback once, so
        // continuing needs another post.
        task.run();
    }
}
