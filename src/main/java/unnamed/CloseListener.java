/*
 * Cleanup hook for a descriptor handed out by the documents provider. On close, the folder lock is
 * released. For writes, observers of the parent folder and of the document's own Uri are then
 * notified.
 */
package unnamed;

import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.dalbelix.app.files.SharedDocumentsProvider;

import java.io.IOException;

/**
 * Runs when a document opened by {@link SharedDocumentsProvider#openDocument} is closed: releases the folder lock the
 * open descriptor held and, after a write, tells the folder and the document that they changed.
 */
public final class CloseListener implements ParcelFileDescriptor.OnCloseListener {
    public final SharedDocumentsProvider provider;
    public final LockHandle lock;
    public final boolean isWrite;
    public final SharedFileRecord record;
    public final String path;
    public final String documentId;

    public CloseListener(SharedDocumentsProvider provider, LockHandle lock, boolean isWrite,
                         SharedFileRecord record, String path, String documentId) {
        this.provider = provider;
        this.lock = lock;
        this.isWrite = isWrite;
        this.record = record;
        this.path = path;
        this.documentId = documentId;
    }

    @Override
    public final void onClose(IOException e) {
        // Runs on every close, including one reporting an error in e, so the lock is never left
        // held by a closed descriptor.
        lock.close();
        // Read-only opens change nothing and send no notifications. A write notifies even when e
        // reports a failure.
        if (isWrite) {
            // The parent folder's listing is notified first, then observers of the document Uri
            // built from the provider's root id.
            provider.storage.notifyChildChanged(record, DocumentsHelper.parentOf(path));
            provider.getContext().getContentResolver().notifyChange(DocumentsContract.buildDocumentUri(
                    DocumentsHelper.rootId(provider.getContext()), documentId), null);
        }
    }
}
