/*
 * A ThreadFactory that gives each thread the stored name. When built with the byte constructor,
 * name is null and threads get the platform's default name.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

/** Makes the worker threads of one component: named when a name is given. */
public final class NamedThreadFactory implements ThreadFactory {
    public final String name;
    public final byte kind;

    public NamedThreadFactory(String name) {
        this.name = name;
        this.kind = -1;
    }

    public NamedThreadFactory(byte kind) {
        this.name = null;
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = name != null ? new Thread(runnable, name) : new Thread(runnable);
        return thread;
    }
}
