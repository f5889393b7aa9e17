/*
 * Copies the task's fields once at construction, so the page reads a stable view while the task
 * keeps changing.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** A snapshot of a shared-files transfer (adding, saving or deleting), as the shared-files page shows it. */
public final class ItemResult {
    public final String rootKey;
    public final boolean running;
    public final boolean scanning;
    public final boolean saving;
    /** A delete pass (UriImportTask marks its task completed before it starts deleting). */
    public final boolean deleting;
    public final String currentName;
    public final int fileCount;
    public final int directoryCount;
    public final int transferredCount;
    public final int okCount;
    public final List failures;
    public final boolean canceled;
    public final boolean saveFailed;
    public final boolean deleteFailed;

    public ItemResult(SharedDocumentCopyTask task, boolean running) {
        // The root key is the location's document id for an empty path.
        this.rootKey = task.location.toDocumentId("");
        this.running = running;
        this.scanning = task.scanning;
        this.saving = task.exporting;
        this.deleting = task.completed;
        this.currentName = task.currentName;
        this.fileCount = task.fileCount;
        this.directoryCount = task.directoryCount;
        this.transferredCount = task.processedCount;
        this.okCount = task.copiedCount;
        // The failures are copied into a new list, so later failures on the task do not change
        // this snapshot.
        this.failures = new ArrayList<>(task.failures);
        this.canceled = task.cancellationSignal.isCanceled();
        // Failure flags are raised only once the transfer has stopped; for example, a finished
        // save with 2 failures gives saveFailed true.
        this.saveFailed = !running && saving && !failures.isEmpty();
        this.deleteFailed = !running && deleting && !failures.isEmpty();
    }
}
