/*
 * Forwards the emoji font load result to the wrapped callback, then shuts down the executor that
 * ran the load. Both outcomes take the same path. The finally blocks make the shutdown happen even
 * when the target's onLoaded or onFailed throws.
 */
package unnamed;

import androidx.emoji2.text.MetadataRepo;

import java.util.concurrent.ThreadPoolExecutor;

/** Passes the loaded emoji font on, then ends the loading executor. */
public final class LoadCallback extends AppInstaller {
    public final AppInstaller target;
    public final ThreadPoolExecutor executor;

    public LoadCallback(AppInstaller target, ThreadPoolExecutor executor) {
        this.target = target;
        this.executor = executor;
    }

    @Override
    public void onLoaded(MetadataRepo repo) {
        try {
            target.onLoaded(repo);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void onFailed(Throwable error) {
        try {
            target.onFailed(error);
        } finally {
            executor.shutdown();
        }
    }
}
