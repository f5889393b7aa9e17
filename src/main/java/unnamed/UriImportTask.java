/*
 * Runs one of two background jobs on shared documents, chosen by the type byte that each
 * constructor fixes. Type 1 deletes a list of entries from a shared location. It drops duplicate
 * names, counts directories and files, deletes each entry while reporting progress and collecting
 * failures, and then posts an ItemResult to the task's listener. The other branch exports items
 * into a tree Uri. It holds a persistable read/write grant on that Uri for the duration, taking
 * one only if it is not already persisted. Both jobs report through a TransferStatusPoster bound
 * to the host, built with byte 0 for deletion and 1 for export.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class UriImportTask implements Runnable {
    public final byte type;
    public final ActivityState host;
    public final SharedFileRecord provider;
    /**
     * Holds a String location for type 1 and a tree Uri otherwise. arg is likewise an
     * ArrayList<FileInfo> or an ItemOptions, and run casts both according to type.
     */
    public final Comparable input;
    public final CancellationSignal signal;
    public final Object arg;

    /**
     * Builds a deletion job that removes the given files from the shared location.
     */
    public UriImportTask(ActivityState host, SharedFileRecord provider, String location, CancellationSignal cancellationSignal, ArrayList<FileInfo> files) {
        this.type = 1;
        this.host = host;
        this.provider = provider;
        this.input = location;
        this.signal = cancellationSignal;
        this.arg = files;
    }

    /**
     * Builds an export job that writes the items named in files into the tree at treeUri.
     */
    public UriImportTask(ActivityState host, Uri treeUri, SharedFileRecord provider, ItemOptions files, CancellationSignal cancellationSignal) {
        this.type = 0;
        this.host = host;
        this.input = treeUri;
        this.provider = provider;
        this.arg = files;
        this.signal = cancellationSignal;
    }

    @Override
    public final void run() {
        boolean permissionTaken = false;
        // Type 0, and any value other than 1, falls through to the export branch.
        switch (this.type) {
            case 1:
                String str = (String) this.input;
                ArrayList<FileInfo> arrayList = (ArrayList<FileInfo>) this.arg;
                Application application = this.host.context;
                application.getClass();
                TransferStatusPoster statusPoster = new TransferStatusPoster(this.host, (byte) 0);
                SharedFileRecord provider = this.provider;
                CancellationSignal cancellationSignal = this.signal;
                SharedDocumentCopyTask task = new SharedDocumentCopyTask(application, provider, str, cancellationSignal, statusPoster);
                ArrayList<FailedItem> arrayList2 = task.failures;
                task.completed = true;
                task.scanning = false;
                // Drop duplicate names, keeping the last entry for each
                LinkedHashMap<String, FileInfo> linkedHashMap = new LinkedHashMap<>();
                int size = arrayList.size();
                int i = 0;
                while (i < size) {
                    FileInfo next = arrayList.get(i);
                    i++;
                    FileInfo info = next;
                    linkedHashMap.put(info.name, info);
                }
                // A LinkedHashMap keeps first-insertion order but the last value for each key. For
                // example, entries a1, b, a2 with a1 and a2 both named "a" become [a2, b] in the
                // order a, b.
                ArrayList<FileInfo> arrayList3 = new ArrayList<>(linkedHashMap.values());
                int size2 = arrayList3.size();
                int j = 0;
                while (j < size2) {
                    FileInfo next2 = arrayList3.get(j);
                    j++;
                    if (next2.isDirectory) {
                        task.directoryCount++;
                    } else {
                        task.fileCount++;
                    }
                }
                // The first progress report is sent only once the directory and file totals are
                // known.
                task.reportProgress(true);
                try {
                    // One descriptor serves every deletion. It is closed on both the normal and
                    // the failing path, and a failure while closing is attached as suppressed to
                    // the original error.
                    ScopedFileTree tree = task.storageHelper.openSharedDescriptor(task.location, false);
                    try {
                        int size3 = arrayList3.size();
                        int i2 = 0;
                        while (i2 < size3) {
                            FileInfo entry = (FileInfo) arrayList3.get(i2);
                            i2++;
                            FileInfo item = entry;
                            // Cancellation is checked before each entry. The resulting
                            // OperationCanceledException is caught below without logging, so the
                            // result is still posted with whatever was processed so far.
                            task.cancellationSignal.throwIfCanceled();
                            task.currentName = item.name;
                            // A failure on one entry is recorded in failures and the loop goes on
                            // with the next entry.
                            try {
                                tree.deleteEntry(item);
                                task.copiedCount++;
                            } catch (Exception e) {
                                Log.w(StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], "") + item.name, e);
                                arrayList2.add(new FailedItem(SharedDocumentCopyTask.toDeleteErrorRes(e), item.name));
                            }
                            // Counts every attempt, successful or not, so the catch below can
                            // treat indexes from processedCount onward as not yet handled.
                            task.processedCount++;
                            task.reportProgress(false);
                        }
                    } catch (Throwable th) {
                        try{
                            tree.close();
                        } catch (Throwable th2){
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                    tree.close();
                } catch (OperationCanceledException unused) {
                } catch (Exception e2) {
                    // Reached when opening the descriptor, progress reporting or closing throws.
                    // Example: with 5 entries and an open failure, processedCount is 0, so all 5
                    // are recorded with the same error resource.
                    Log.w(StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], ""), e2);
                    // Everything not yet processed counts as failed
                    for (int i3 = task.processedCount; i3 < arrayList3.size(); i3++) {
                        FileInfo remaining = (FileInfo) arrayList3.get(i3);
                        arrayList2.add(new FailedItem(SharedDocumentCopyTask.toDeleteErrorRes(e2), remaining.name));
                    }
                }
                // Reached after success, after cancellation and after any caught Exception, so the
                // listener gets exactly one result in those cases.
                ItemResult event = new ItemResult(task, false);
                task.progressListener.accept(event);
                return;
            default:
                Uri uri = (Uri) this.input;
                SharedFileRecord treeProvider = this.provider;
                ItemOptions request = (ItemOptions) this.arg;
                CancellationSignal cancellationSignal2 = this.signal;
                Context context = this.host.context;
                // Take a persistable permission only if none is held yet; it is released again afterwards
                try {
                    context.getClass();
                    // Scans the persisted grants and stops at the first one for this Uri without
                    // taking a new grant. Read and write access is requested only when the list is
                    // exhausted.
                    Iterator<UriPermission> it = context.getContentResolver().getPersistedUriPermissions().iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            permissionTaken = true;
                            break;
                        }
                        UriPermission next3 = it.next();
                        if (uri.equals(next3.getUri())) {
                            break;
                        }
                    }
                } catch (RuntimeException e3) {
                }
                // If taking the grant threw, permissionTaken stays false and the finally block
                // releases nothing.
                try {
                    context.getClass();
                    new SharedDocumentCopyTask(context, treeProvider, request.path, cancellationSignal2, new TransferStatusPoster(this.host, (byte) 1)).exportFiles((ArrayList) request.items, uri);
                    return;
                } finally {
                    // Releases only a grant this run took, so a grant persisted beforehand
                    // survives the export.
                    if (permissionTaken) {
                        try {
                            context.getClass();
                            context.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (RuntimeException e4) {
                        }
                    }
                }
        }
    }
}
