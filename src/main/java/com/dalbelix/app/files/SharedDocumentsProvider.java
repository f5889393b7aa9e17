/*
 * Exposes each virtual machine's shared folder to the Android Storage Access Framework as a
 * documents provider. Each operation parses the document ID into a SharedFileRecord plus a
 * relative path, opens a ScopedFileTree through the DocumentsHelper in storage, acts on it, and
 * closes the tree before returning. Failures surface as FileNotFoundException via wrapException.
 * onCreate must run first: it sets up storage and the handler thread that openDocument's close
 * listeners run on, and shutdown stops that thread.
 */
package com.dalbelix.app.files;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Path;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.system.OsConstants;
import android.webkit.MimeTypeMap;

import com.dalbelix.app.x86_64.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.CloseListener;
import unnamed.SharedFileRecord;
import unnamed.DeviceProfile;
import unnamed.DirectoryFd;
import unnamed.DirectoryObserver;
import unnamed.DocumentsHelper;
import unnamed.ErrorCodeException;
import unnamed.FileInfo;
import unnamed.LockHandle;
import unnamed.ObservedCursor;
import unnamed.ScopedFileTree;
import unnamed.StringDecoder;
import unnamed.VmRepository;

public final class SharedDocumentsProvider extends DocumentsProvider {
    /**
     * Eight column names used by queryRoots when the caller passes no projection.
     */
    public static final String[] DEFAULT_ROOT_PROJECTION = new String[]{
            StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "")};

    /**
     * Six column names used by queryDocument and queryChildDocuments when the caller passes no
     * projection.
     */
    public static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[]{
            StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, "")
    };

    /**
     * Created in onCreate; every document operation opens its shared folder tree and locks through
     * it.
     */
    public DocumentsHelper storage;
    /**
     * Bound to handlerThread's looper; close callbacks for descriptors returned by openDocument
     * are delivered here rather than on a binder thread.
     */
    public Handler handler;
    public HandlerThread handlerThread;

    /**
     * Provider methods may only declare FileNotFoundException, so every failure is converted. An
     * ErrorCodeException supplies its own string resource as the message, and anything else gets
     * the generic unavailable message. The original exception is kept as the cause.
     */
    public final FileNotFoundException wrapException(Exception e) {
        String message;

        if (e instanceof ErrorCodeException) {
            message = getContext().getString(((ErrorCodeException) e).code);
        } else {
            message = getContext().getString(R.string.shared_file_unavailable);
        }
        FileNotFoundException exception = new FileNotFoundException(message);
        exception.initCause(e);
        return exception;
    }


    /**
     * Lets row-building code write every column it knows while the cursor keeps only the columns
     * in the caller's projection.
     */
    public static void addIfColumn(MatrixCursor.RowBuilder row, MatrixCursor cursor, String column, Object value) {
        if (cursor.getColumnIndex(column) >= 0) {
            row.add(column, value);
        }
    }

    /**
     * Get MIME type by extension using {@link MimeTypeMap} or default if not found.
     */
    public static String getMimeType(String name) {
        String mime = null;
        // The extension is whatever follows the last dot. For example, "Report.PDF" gives "pdf"
        // and "a.tar.gz" gives "gz". A name with no dot skips the lookup and gets the fallback
        // type.
        int idx = name.lastIndexOf('.');
        if (idx >= 0) {
            final String ext = name.substring(idx + 1).toLowerCase(Locale.ROOT);
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        if (mime == null) {
            mime = StringDecoder.decode(new byte[]{}, "");
        }

        return mime;
    }

    /**
     * Appends one row describing entry. The document ID is built from the parent record and the
     * entry's own path, so the row's ID and the IDs that other methods parse agree.
     */
    public final void includeFile(MatrixCursor result, SharedFileRecord parent, FileInfo entry) {
        final MatrixCursor.RowBuilder row = result.newRow();
        String path = entry.path;
        String name = entry.name;
        boolean isDirectory = entry.isDirectory;

        addIfColumn(row, result, StringDecoder.decode(new byte[]{}, ""), parent.toDocumentId(path));

        DeviceProfile vm = VmRepository.getInstance(getContext()).getVm(parent.vmId);
        // An empty path marks the share root, which is titled with the VM's display name, or with
        // an empty name if the repository no longer has that VM. Other entries use their file
        // name.
        addIfColumn(row, result, StringDecoder.decode(new byte[]{}, ""), path.isEmpty() ? getContext().getString(R.string.shared_root_title, vm == null ? "" : vm.displayName) : name);
        addIfColumn(row, result, StringDecoder.decode(new byte[]{}, ""), isDirectory ? StringDecoder.decode(new byte[]{}, "") : getMimeType(name));
        // Directories report a null size, and files report their byte size.
        addIfColumn(row, result, StringDecoder.decode(new byte[]{}, ""), isDirectory ? null : entry.size);
        addIfColumn(row, result, StringDecoder.decode(new byte[]{}, ""), entry.lastModified);

        // Directories can hold new children but are not writable; files are writable but cannot
        // hold children.
        int flags = isDirectory ? Document.FLAG_DIR_SUPPORTS_CREATE
                : Document.FLAG_SUPPORTS_WRITE;

        // The share root itself can be neither deleted nor renamed.
        if (!path.isEmpty()) {
            flags |= Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
        }
        addIfColumn(row, result, StringDecoder.decode(new byte[]{}, ""), flags);
    }

    @Override
    public final String createDocument(String parentDocumentId, String mimeType,
                                 String displayName) throws FileNotFoundException {
        // The parent's record chooses the tree, and its path is where the entry is created. The
        // boolean passed to createEntry is true only when mimeType equals one fixed string. The
        // returned path is turned back into an ID for the new document.
        try {
            SharedFileRecord parent = SharedFileRecord.fromDocumentId(parentDocumentId);
            try (ScopedFileTree tree = storage.openSharedDescriptor(parent, false)) {
                return parent.toDocumentId(tree.createEntry(SharedFileRecord.pathOf(parentDocumentId),
                        displayName, StringDecoder.decode(new byte[]{}, "").equals(mimeType)));
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    @Override
    public final void deleteDocument(String documentId) throws FileNotFoundException {
        try {
            SharedFileRecord file = SharedFileRecord.fromDocumentId(documentId);

            try (ScopedFileTree tree = storage.openSharedDescriptor(file, false)) {
                // Grants are revoked only after the delete succeeds; if delete throws, the catch
                // skips the revoke and existing grants stay.
                tree.delete(SharedFileRecord.pathOf(documentId));
                revokeDocumentPermission(documentId);
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    @Override
    public final Path findDocumentPath(String parentDocumentId,
                                 String childDocumentId) throws FileNotFoundException {
        try {
            // A null parent asks for the full path from the root. Otherwise the child must equal
            // the parent or descend from it.
            if (parentDocumentId != null
                    && !parentDocumentId.equals(childDocumentId)
                    && !isChildDocument(parentDocumentId, childDocumentId)) {
                throw new FileNotFoundException(StringDecoder.decode(new byte[]{}, ""));
            }
            SharedFileRecord child = SharedFileRecord.fromDocumentId(childDocumentId);
            String path = SharedFileRecord.pathOf(childDocumentId);
            try (ScopedFileTree tree = storage.openSharedDescriptor(child, false)) {
                // Called only for its failure. A child that no longer exists throws here, before
                // any path is built.
                tree.statEntry(path);
            }

            // Collects IDs from the root down to the child. For a path with three segments the
            // list holds four IDs: the root, then the first segment, the first two, and all three,
            // each built by joining one more segment.
            List<String> childPaths = new ArrayList<>();
            childPaths.add(child.toDocumentId(""));
            if (!path.isEmpty()) {
                String[] parts = path.split(StringDecoder.decode(new byte[]{}, ""));
                String walk = "";
                for (String part : parts) {
                    walk = DocumentsHelper.joinPath(walk, part);
                    childPaths.add(child.toDocumentId(walk));
                }
            }
            if (parentDocumentId != null) {
                // With a parent, the path starts at the parent's position in the list and needs no
                // root ID. If the parent is not in the list, indexOf yields -1, subList throws,
                // and the catch converts that to FileNotFoundException.
                return new Path(null, new ArrayList<>(childPaths.subList(childPaths.indexOf(parentDocumentId), childPaths.size())));
            } else {
                return new Path(child.toDocumentId(""), childPaths);
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    @Override
    public final boolean isChildDocument(String parentDocumentId, String documentId) {
        // Both IDs must name the same VM, identity and version, since IDs from another share or
        // version of it are never related. The paths must also differ. The root path contains
        // every other path; otherwise the child's path must start with the parent's path plus a
        // fixed suffix.
        try {
            SharedFileRecord parent = SharedFileRecord.fromDocumentId(parentDocumentId);
            SharedFileRecord child = SharedFileRecord.fromDocumentId(documentId);

            final String parentPath = SharedFileRecord.pathOf(parentDocumentId);
            final String childPath = SharedFileRecord.pathOf(documentId);
            return parent.vmId.equals(child.vmId)
                    && parent.identity.equals(child.identity)
                    && parent.version == child.version
                    && !parentPath.equals(childPath)
                    && (parentPath.isEmpty() || childPath.startsWith(parentPath + StringDecoder.decode(new byte[]{}, "")));
        } catch (IllegalArgumentException iae) {
            // IDs that fromDocumentId or pathOf reject with IllegalArgumentException count as
            // unrelated instead of failing the call.
            return false;
        }
    }

    @Override
    public final boolean onCreate() {
        storage = new DocumentsHelper(getContext());
        // The thread must be started before getLooper, which otherwise would have no looper to
        // return.
        handlerThread = new HandlerThread(StringDecoder.decode(new byte[]{}, ""));
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        return true;
    }

    @Override
    public final ParcelFileDescriptor openDocument(String documentId, String mode,
                                             CancellationSignal signal) throws FileNotFoundException {
        try {
            // Checking here avoids taking the lock for a request that is already cancelled.
            if (signal != null) signal.throwIfCanceled();

            SharedFileRecord file = SharedFileRecord.fromDocumentId(documentId);
            String path = SharedFileRecord.pathOf(documentId);
            int accessMode = ParcelFileDescriptor.parseMode(mode);
            // MODE_WRITE_ONLY's bit is set for both write-only and read-write modes, so either one
            // opens the VM file read-write.
            boolean isWrite = (accessMode & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0;
            // The lock is held for as long as the returned descriptor stays open, not just during
            // this call.
            LockHandle lock = storage.acquireVerified(file);
            boolean lockHandedOver = false;

            try {
                try (ScopedFileTree tree = storage.openSharedDescriptor(file, false)) {
                    try (ParcelFileDescriptor vmFd = tree.openFile(isWrite ? OsConstants.O_RDWR : OsConstants.O_RDONLY, path)) {
                        // vmFd and the tree are closed when the try blocks exit. Re-opening a path
                        // made from a fixed prefix and vmFd's descriptor number gives the caller
                        // its own descriptor, which is still usable after vmFd is closed.
                        File procPath = new File(StringDecoder.decode(new byte[]{}, "") + vmFd.getFd());
                        // CloseListener receives the lock, write flag and IDs, and runs on handler
                        // when the caller closes the descriptor.
                        ParcelFileDescriptor result = ParcelFileDescriptor.open(procPath, accessMode, handler, new CloseListener(this, lock, isWrite, file, path, documentId));
                        // From here on the close listener releases the lock.
                        lockHandedOver = true;
                        return result;
                    }
                }
            } catch (Throwable unnamed) {
                // Any failure before the listener owns the lock releases it here so it is not
                // leaked. After handover the listener alone releases it.
                if (!lockHandedOver) {
                    lock.close();
                }
                throw unnamed;
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    @Override
    public final Cursor queryChildDocuments(String parentDocumentId, String[] projection,
                                      String sortOrder) throws FileNotFoundException {
        try {
            SharedFileRecord parent = SharedFileRecord.fromDocumentId(parentDocumentId);

            String path = SharedFileRecord.pathOf(parentDocumentId);
            // Clients watch this URI, and the observer notifies the same URI when the folder
            // changes.
            Uri notifyUri = DocumentsContract.buildChildDocumentsUri(DocumentsHelper.rootId(getContext()), parentDocumentId);
            try (ScopedFileTree tree = storage.openSharedDescriptor(parent, false)) {
                try (DirectoryFd folder = tree.openPath(path)) {
                    // The folder is opened once to learn its path for the observer and again for
                    // listing, and each DirectoryFd is closed by its own try block.
                    DirectoryObserver observer = new DirectoryObserver(this, folder.toPath().toString(), notifyUri);
                    MatrixCursor result = new ObservedCursor(projection != null ? projection
                            : DEFAULT_DOCUMENT_PROJECTION, observer);

                    // Watching starts before the listing so a change made while entries are read
                    // still produces a notification.
                    observer.startWatching();
                    try {
                        try (DirectoryFd listedFolder = tree.openPath(path)) {
                            List<FileInfo> files = ScopedFileTree.listEntries(listedFolder, path);

                            for (FileInfo file: files) {
                                includeFile(result, parent, file);
                            }
                        }
                        result.setNotificationUri(getContext().getContentResolver(), notifyUri);
                        return result;
                    } catch (Exception e) {
                        // Closing the cursor on failure frees it, and with it the observer it was
                        // given, since no caller will ever receive it.
                        result.close();
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    @Override
    public final Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        try {
            SharedFileRecord file = SharedFileRecord.fromDocumentId(documentId);

            try (ScopedFileTree tree = storage.openSharedDescriptor(file, false)) {
                MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
                // statEntry throws for a missing path, so a gone document fails instead of
                // returning an empty cursor.
                includeFile(result, file, tree.statEntry(SharedFileRecord.pathOf(documentId)));
                // Notifications for this single document use its own document URI, not the
                // children URI.
                result.setNotificationUri(getContext().getContentResolver(), DocumentsContract.buildDocumentUri(DocumentsHelper.rootId(getContext()), documentId));
                return result;
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
    }


    @Override
    public final Cursor queryRoots(String[] projection) {
        final MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_ROOT_PROJECTION);
        // Produces one root per VM in the repository. Each root's identity is loaded from the VM's
        // userId and the tree is opened with the flag set to true.
        for (DeviceProfile vm: VmRepository.getInstance(getContext()).listVms()) {
            try {
                final SharedFileRecord root = storage.loadIdentity(vm.userId);
                try (ScopedFileTree tree = storage.openSharedDescriptor(root, true)) {
                    MatrixCursor.RowBuilder row = result.newRow();
                    // The same root document ID fills both of the first two columns.
                    addIfColumn(row, result, StringDecoder.decode(new byte[]{}, ""), root.toDocumentId(""));
                    addIfColumn(row, result, StringDecoder.decode(new byte[]{}, ""), root.toDocumentId(""));
                    addIfColumn(row, result, StringDecoder.decode(new byte[]{}, ""), getContext().getString(R.string.shared_root_title, vm.displayName));
                    addIfColumn(row, result, StringDecoder.decode(new byte[]{}, ""), getContext().getString(R.string.shared_root_summary));
                    // FLAG_SUPPORTS_IS_CHILD matches this class overriding isChildDocument, which
                    // the framework uses to check access grants under the root.
                    addIfColumn(row, result, StringDecoder.decode(new byte[]{}, ""), Root.FLAG_SUPPORTS_CREATE | Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_IS_CHILD);
                    addIfColumn(row, result, StringDecoder.decode(new byte[]{}, ""), R.mipmap.ic_launcher);
                    // Free space is read from the filesystem holding the share's root directory.
                    addIfColumn(row, result, StringDecoder.decode(new byte[]{}, ""), tree.rootFd.toPath().toFile().getUsableSpace());
                    addIfColumn(row, result, StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""));
                }
            } catch (Exception ignored) {
            }
        }

        result.setNotificationUri(getContext().getContentResolver(), DocumentsContract.buildRootsUri(DocumentsHelper.rootId(getContext())));

        return result;
    }

    @Override
    public final String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        try {
            final SharedFileRecord file = SharedFileRecord.fromDocumentId(documentId);

            try (ScopedFileTree tree = storage.openSharedDescriptor(file, false)) {
                // renameEntry returns the entry's new relative path, so the new ID comes from that
                // path and not from displayName.
                String newPath = tree.renameEntry(SharedFileRecord.pathOf(documentId), displayName);

                String newDocId = file.toDocumentId(newPath);
                // The old ID no longer resolves to a file, so its grants are dropped. The caller
                // gets the new ID.
                revokeDocumentPermission(documentId);
                return newDocId;
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    @Override
    public final void shutdown() {
        // quitSafely lets messages already queued, such as pending close callbacks, run before the
        // thread exits.
        handlerThread.quitSafely();
        super.shutdown();
    }
}
