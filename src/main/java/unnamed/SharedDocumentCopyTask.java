/*
 * Copies entries in both directions between a shared folder, reached through a ScopedFileTree, and
 * documents reached through the Android storage access framework. Each operation runs in two
 * phases. A recursive scan builds a flat, parent-before-child list of entries and counts files,
 * directories and bytes. A second pass creates each directory and copies each file, mapping every
 * source parent path to the handle of its newly created counterpart. The counters, flags,
 * currentName and failures are mutable state that the progress listener reads through ItemResult,
 * throttled by reportProgress. Cancellation ends either operation silently, while other errors
 * become FailedItem entries holding string resource ids.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import com.dalbelix.app.files.SharedDocumentsProvider;
import com.dalbelix.app.x86_64.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Consumer;

public final class SharedDocumentCopyTask {
  /**
   * Chunk size for every read and write in the copy loops, 128 KiB.
   */
  private static final int BUFFER_SIZE = 128 * 1024;
  /**
   * Free-space margin of 64 MiB that copyFileContents requires beyond the bytes it is about to
   * write.
   */
  private static final long MINIMUM_FREE_BYTES = 64L * 1024 * 1024;
  /**
   * Exceeding either scan limit throws shared_scan_limit, which aborts the whole operation instead
   * of being recorded against a single entry.
   */
  private static final int MAX_SCAN_ENTRIES = 10_000;
  private static final int MAX_SCAN_DEPTH = 64;

  public final Context context;
  public final DocumentsHelper storageHelper;
  public final SharedFileRecord location;
  public final String rootId;
  public final CancellationSignal cancellationSignal;
  public final Consumer<ItemResult> progressListener;
  /**
   * Filled by scanDocumentTree in pre-order, so each directory comes before its children;
   * copyDocuments depends on that order to find a created parent before it handles a child.
   */
  public final ArrayList<DocumentInfo> foundItems = new ArrayList<>();
  /**
   * Sum of the known file sizes from the scan; copyDocuments replaces it with -1 when sizeUnknown
   * is set.
   */
  public long totalBytes;
  public boolean sizeUnknown;
  /**
   * Counts every scan visit, including documents later skipped as already visited, so repeated
   * entries still count toward MAX_SCAN_ENTRIES.
   */
  public int scannedCount;
  public int fileCount;
  public int directoryCount;
  /**
   * processedCount advances for each entry handled in the copy phase whether it succeeds or fails;
   * copiedCount advances only on success.
   */
  public int processedCount;
  public int copiedCount;
  public final ArrayList<FailedItem> failures = new ArrayList<>();
  public long lastProgressTime;
  /**
   * Path of the entry in progress; the outer failure handlers use it as the failed item's name and
   * fall back to a fixed label when it is still empty.
   */
  public String currentName = "";
  /**
   * Cleared when the scan phase ends and again just before the final report, so the final result
   * never shows scanning, even after an early failure.
   */
  public boolean scanning = true;
  public boolean exporting;
  public boolean completed;

  public SharedDocumentCopyTask(
      Context context,
      SharedFileRecord location,
      String rootId,
      CancellationSignal cancellationSignal,
      Consumer<ItemResult> progressListener) {
    // The context passed in goes to DocumentsHelper, but the task itself keeps only the
    // application context.
    this.context = context.getApplicationContext();
    storageHelper = new DocumentsHelper(context);
    this.location = location;
    this.rootId = rootId;
    this.cancellationSignal = cancellationSignal;
    this.progressListener = progressListener;
    // rootId is checked last, after all fields are assigned, so an invalid destination fails
    // construction.
    DocumentsHelper.validatePathList(rootId);
  }

  /**
   * Order matters: an ErrorCodeException already carries its resource id and wins. Next, an
   * IllegalArgumentException, such as one thrown by validateName, maps to an invalid name, and
   * access or missing-file errors map to a read failure. Example: an ErrnoException with ENOSPC
   * yields shared_space_low, while one with EIO falls through to shared_transfer_failed.
   */
  public static int toTransferErrorRes(Exception exception) {
    if (exception instanceof ErrorCodeException) {
      return ((ErrorCodeException) exception).code;
    }
    if (exception instanceof IllegalArgumentException) {
      return R.string.shared_invalid_name;
    }
    if (exception instanceof SecurityException || exception instanceof FileNotFoundException) {
      return R.string.shared_read_failed;
    }
    // Running out of space is detected either by the ENOSPC errno or by a FileSystemException
    // whose message contains a fixed marker string.
    if (exception instanceof ErrnoException
            && ((ErrnoException) exception).errno == OsConstants.ENOSPC
        || exception instanceof FileSystemException
            && exception.getMessage() != null
            && exception.getMessage().contains(StringDecoder.decode(new byte[]{}, ""))) {
      return R.string.shared_space_low;
    }
    return R.string.shared_transfer_failed;
  }

  public static int toDeleteErrorRes(Exception exception) {
    if (exception instanceof ErrorCodeException) {
      return ((ErrorCodeException) exception).code;
    }
    // A missing entry, reported either as NoSuchFileException or as ENOENT, is kept apart from
    // other delete failures.
    if (exception instanceof NoSuchFileException
        || exception instanceof ErrnoException
            && ((ErrnoException) exception).errno == OsConstants.ENOENT) {
      return R.string.shared_delete_changed;
    }
    return R.string.shared_delete_failed;
  }

  public final DocumentInfo queryDocumentInfo(Uri uri, boolean directory) throws IOException {
    // Reads a single row with a two-column projection, passing the cancellation signal so that a
    // cancelled query throws.
    try (var cursor =
        context.getContentResolver()
            .query(
                uri,
                new String[] {
                  StringDecoder.decode(new byte[]{}, ""),
                  StringDecoder.decode(new byte[]{}, "")
                },
                null,
                null,
                null,
                cancellationSignal)) {
      // A null cursor, no row, or a null first column means the name cannot be read, and the
      // document is treated as unreadable.
      if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
        throw new IOException(StringDecoder.decode(new byte[]{}, ""));
      }
      var name = cursor.getString(0);
      DocumentsHelper.validateName(name);
      // The path is built from the name alone, so the entry sits at the top level of the relative
      // paths used during the copy. A null second column becomes -1, which marks the size as
      // unknown.
      return new DocumentInfo(
          uri,
          DocumentsHelper.joinPath("", name),
          name,
          directory,
          cursor.isNull(1) ? -1L : cursor.getLong(1));
    }
  }

  public final void exportFiles(ArrayList<FileInfo> entries, Uri targetTree) {
    var context = this.context;
    var failures = this.failures;
    var location = this.location;
    exporting = true;
    var exportItems = new ArrayList<FileInfo>();
    try (var fileTree = storageHelper.openSharedDescriptor(location, false)) {
      var targetRoot =
          DocumentsContract.buildDocumentUriUsingTree(
              targetTree, DocumentsContract.getTreeDocumentId(targetTree));
      // Exporting into this app's own provider is refused when the target is the same shared
      // folder, meaning the same vmId, identity and version.
      if (DocumentsHelper.rootId(context).equals(targetTree.getAuthority())) {
        var targetDetails = SharedFileRecord.fromDocumentId(DocumentsContract.getDocumentId(targetRoot));
        if (targetDetails.vmId.equals(location.vmId)
            && targetDetails.identity.equals(location.identity)
            && targetDetails.version == location.version) {
          throw new ErrorCodeException(R.string.shared_export_same_folder);
        }
      }
      // One visited set covers all selected entries, so a path reached twice is listed only once.
      var scanned = new HashSet<String>();
      for (var entry : entries) {
        // Only direct children of the current shared folder can be exported.
        if (entry.path.isEmpty() || !DocumentsHelper.parentOf(entry.path).equals(rootId)) {
          throw new IllegalArgumentException(StringDecoder.decode(new byte[]{}, ""));
        }
        try {
          scanSourceEntry(fileTree, entry, exportItems, 0, scanned);
        } catch (OperationCanceledException canceled) {
          throw canceled;
        } catch (ErrorCodeException failure) {
          // A scan-limit error aborts the export. Any other coded error, such as a changed file,
          // is recorded against the selected entry, and scanning continues with the next one.
          var errorRes = failure.code;
          if (errorRes == R.string.shared_scan_limit) {
            throw failure;
          }
          failures.add(new FailedItem(errorRes, entry.path));
        } catch (Exception failure) {
          Log.w(
              StringDecoder.decode(new byte[]{}, ""),
              StringDecoder.decode(new byte[]{}, "") + entry.path,
              failure);
          failures.add(new FailedItem(R.string.shared_read_failed, entry.path));
        }
      }
      scanning = false;
      reportProgress(true);
      // Maps each source path to the target document Uri created for it, seeded with rootId so
      // top-level entries resolve to the tree root.
      var createdDirectories = new HashMap<String, Uri>();
      createdDirectories.put(rootId, targetRoot);
      for (var entry : exportItems) {
        cancellationSignal.throwIfCanceled();
        var path = currentName = entry.path;
        try {
          // A directory whose creation failed never gets a map entry, so all of its descendants
          // fail here with shared_parent_unavailable.
          var parentUri = createdDirectories.get(DocumentsHelper.parentOf(path));
          if (parentUri == null) {
            throw new ErrorCodeException(R.string.shared_parent_unavailable);
          }
          if (entry.isDirectory) {
            var directoryUri =
                DocumentsContract.createDocument(
                    context.getContentResolver(),
                    parentUri,
                    StringDecoder.decode(new byte[]{}, ""),
                    entry.name);
            if (directoryUri == null) {
              throw new IOException(StringDecoder.decode(new byte[]{}, ""));
            }
            createdDirectories.put(entry.path, directoryUri);
          } else {
            createAndCopyFile(fileTree, entry, parentUri);
          }
          copiedCount++;
        } catch (OperationCanceledException canceled) {
          throw canceled;
        } catch (Exception failure) {
          Log.w(
              StringDecoder.decode(new byte[]{}, ""),
              StringDecoder.decode(new byte[]{}, "") + entry.path,
              failure);
          // Export-specific ids replace the generic ones: a space shortage becomes
          // shared_export_space_low and any other uncoded error becomes shared_export_failed.
          int errorRes =
              failure instanceof ErrorCodeException
                  ? ((ErrorCodeException) failure).code
                  : toTransferErrorRes(failure) == R.string.shared_space_low
                      ? R.string.shared_export_space_low
                      : R.string.shared_export_failed;
          failures.add(new FailedItem(errorRes, entry.path));
        }
        // Counted even after a failure, so processedCount reaches the size of exportItems when the
        // loop completes.
        processedCount++;
        reportProgress(false);
      }
    } catch (OperationCanceledException canceled) {
      // Cancellation ends the task without reporting a failure.
    } catch (Exception failure) {
      Log.w(
          StringDecoder.decode(new byte[]{}, ""),
          StringDecoder.decode(new byte[]{}, ""),
          failure);
      var name =
          currentName.isEmpty() ? StringDecoder.decode(new byte[]{}, "") : currentName;
      int errorRes =
          failure instanceof ErrorCodeException
              ? ((ErrorCodeException) failure).code
              : toTransferErrorRes(failure) == R.string.shared_space_low
                  ? R.string.shared_export_space_low
                  : R.string.shared_export_failed;
      failures.add(new FailedItem(errorRes, name));
    }
    // Runs on every exit path, including cancellation, and sends the final report with the
    // progress flag false.
    scanning = false;
    progressListener.accept(new ItemResult(this, false));
  }

  public final void copyDocuments(ArrayList<Uri> sources, boolean isTree) {
    var failures = this.failures;
    var details = this.rootId;
    var parentDetails = this.location;
    try (var fileTree =
        storageHelper.openSharedDescriptor(parentDetails, true)) {
      // Opening and closing the destination path confirms it exists before anything is scanned; an
      // error here goes straight to the outer handler.
      fileTree.openPath(details).close();
      var scanned = new HashSet<String>();
      for (var source : sources) {
        cancellationSignal.throwIfCanceled();
        // A tree Uri is converted to the document Uri of its root so it can be queried and walked.
        var directUri =
            isTree
                ? DocumentsContract.buildDocumentUriUsingTree(
                    source, DocumentsContract.getTreeDocumentId(source))
                : source;
        // Refuse to copy a shared folder into itself or one of its descendants.
        if (isTree && DocumentsHelper.rootId(context).equals(directUri.getAuthority())) {
          var sourceDocumentId = DocumentsContract.getDocumentId(directUri);
          var sourceDetails = SharedFileRecord.fromDocumentId(sourceDocumentId);
          var sourcePath = SharedFileRecord.pathOf(sourceDocumentId);
          // Refused when the source is this same shared folder and is its root (empty path), the
          // destination itself, or an ancestor of the destination, checked as rootId starting with
          // sourcePath followed by the separator string.
          if (sourceDetails.vmId.equals(parentDetails.vmId)
              && sourceDetails.identity.equals(parentDetails.identity)
              && sourceDetails.version == parentDetails.version
              && (sourcePath.isEmpty()
                  || details.equals(sourcePath)
                  || details.startsWith(
                      sourcePath + StringDecoder.decode(new byte[]{}, "")))) {
            throw new ErrorCodeException(R.string.shared_copy_into_self);
          }
        }
        try {
          // The root's directory flag comes from isTree, so a non-tree source is always copied as
          // a single file.
          scanDocumentTree(queryDocumentInfo(directUri, isTree), 0, scanned);
        } catch (OperationCanceledException canceled) {
          throw canceled;
        } catch (ErrorCodeException failure) {
          // Coded errors, such as the scan limit or a copy into itself, abort the whole operation.
          // Other scan errors are recorded under the source Uri, and the loop moves to the next
          // source.
          throw failure;
        } catch (Exception failure) {
          Log.w(
              StringDecoder.decode(new byte[]{}, ""),
              StringDecoder.decode(new byte[]{}, ""),
              failure);
          failures.add(new FailedItem(toTransferErrorRes(failure), source.toString()));
        }
      }
      scanning = false;
      // Once any file size is unknown, the total is reported as -1 rather than as a partial sum.
      totalBytes = sizeUnknown ? -1L : totalBytes;
      reportProgress(true);
      // Maps each relative source path to the entry id created for it in the shared folder. The
      // empty key resolves to rootId for top-level items.
      var childrenByParent = new HashMap<String, String>();
      childrenByParent.put("", details);
      var failedDirectories = new HashSet<String>();
      for (var directory : foundItems) {
        cancellationSignal.throwIfCanceled();
        var parent = DocumentsHelper.parentOf(currentName = directory.path);
        try {
          var parentId = childrenByParent.get(parent);
          // Either check sends the children of a failed directory to shared_parent_unavailable
          // instead of writing them somewhere else.
          if (parentId == null || failedDirectories.contains(parent)) {
            throw new ErrorCodeException(R.string.shared_parent_unavailable);
          }
          if (directory.isDirectory) {
            childrenByParent.put(
                directory.path,
                fileTree.createEntry(parentId, directory.name, true));
          } else {
            copyFileContents(fileTree, parentId, directory);
          }
          copiedCount++;
        } catch (OperationCanceledException canceled) {
          throw canceled;
        } catch (Exception failure) {
          Log.w(
              StringDecoder.decode(new byte[]{}, ""),
              StringDecoder.decode(new byte[]{}, "") + directory.path,
              failure);
          // Only directories are remembered, because a failed file has no children that would need
          // to be skipped.
          if (directory.isDirectory) {
            failedDirectories.add(directory.path);
          }
          failures.add(new FailedItem(toTransferErrorRes(failure), directory.path));
        }
        processedCount++;
        reportProgress(false);
      }
    } catch (OperationCanceledException canceled) {
      // Cancellation ends the task without reporting a failure.
    } catch (Exception failure) {
      Log.w(
          StringDecoder.decode(new byte[]{}, ""),
          StringDecoder.decode(new byte[]{}, ""),
          failure);
      var name =
          currentName.isEmpty() ? StringDecoder.decode(new byte[]{}, "") : currentName;
      failures.add(new FailedItem(toTransferErrorRes(failure), name));
    }
    scanning = false;
    progressListener.accept(new ItemResult(this, false));
  }

  public final void copyFileContents(ScopedFileTree tree, String parentId, DocumentInfo info)
      throws IOException, ErrnoException {
    var fileTree = tree;
    var parentDocumentId = parentId;
    var directory = info;
    var directoryFd = fileTree.rootFd;
    // The pre-check needs 64 MiB plus the known size, and an unknown size of -1 counts as 0.
    // Example: a 10 MiB file needs at least 74 MiB of usable space on the filesystem of rootFd.
    if (directoryFd.toPath().toFile().getUsableSpace()
        < MINIMUM_FREE_BYTES + Math.max(0L, directory.size)) {
      throw new ErrorCodeException(R.string.shared_space_low);
    }
    try (var input =
        context
            .getContentResolver()
            .openFileDescriptor(
                directory.uri,
                StringDecoder.decode(new byte[]{}, ""),
                cancellationSignal);
        ) {
      if (input == null) {
        throw new IOException(StringDecoder.decode(new byte[]{}, ""));
      }
      // The output stream wraps a duplicate of the writer's temporary descriptor, so closing the
      // stream closes only the duplicate. Resources close in reverse order: output, writer, input.
      try (var asi = new ParcelFileDescriptor.AutoCloseInputStream(input);
          var writer =
            new AtomicFileWriter(
                  fileTree.pathUtil,
                  fileTree,
                  fileTree.openPath(parentDocumentId),
                  parentDocumentId);
          var asi2 =
            new ParcelFileDescriptor.AutoCloseOutputStream(
                  ParcelFileDescriptor.dup(writer.tempDescriptor.getFileDescriptor()))) {
        var buffer = new byte[BUFFER_SIZE];
        while (true) {
          var read = asi.read(buffer);
          if (read == -1) {
            break;
          }
          cancellationSignal.throwIfCanceled();
          // Space is checked again before each chunk, requiring the margin plus the bytes just
          // read, so other writers filling the disk during the copy are caught.
          if (directoryFd.toPath().toFile().getUsableSpace()
              < MINIMUM_FREE_BYTES + read) {
            throw new ErrorCodeException(R.string.shared_space_low);
          }
          asi2.write(buffer, 0, read);
          reportProgress(false);
        }
        // Commit happens only after a final cancellation check and a flush, so a cancelled or
        // failed copy never reaches commit under the target name.
        cancellationSignal.throwIfCanceled();
        asi2.flush();
        writer.commit(directory.name);
      }
    }
  }

  public final void createAndCopyFile(
      ScopedFileTree tree,
      FileInfo info,
      Uri parent) throws IOException, ErrnoException {
    var cancellationSignal = this.cancellationSignal;
    var context = this.context;
    Uri documentUri = null;
    var copied = false;
    try {
      var path = info.path;
      var name = info.name;
      // The source is opened read-only and checked with fstat against the scanned snapshot, so a
      // file replaced after scanning is rejected.
      var childFd = tree.openFile(OsConstants.O_RDONLY, path);
      try {
        ScopedFileTree.verifyEntry(info, Os.fstat(childFd.getFileDescriptor()));
      } catch (Exception e) {
        // The descriptor is closed by hand here because the try-with-resources below has not yet
        // taken ownership of it.
        childFd.close();
        throw e;
      }
      try (childFd;
          var input = new ParcelFileDescriptor.AutoCloseInputStream(childFd)) {
        // The target document gets a MIME type derived from the file name by
        // SharedDocumentsProvider.
        documentUri =
            DocumentsContract.createDocument(
                context.getContentResolver(),
                parent,
                SharedDocumentsProvider.getMimeType(name),
                name);
        if (documentUri == null) {
          throw new IOException(StringDecoder.decode(new byte[]{}, ""));
        }
        try (var fd = context
                .getContentResolver()
                .openFileDescriptor(
                    documentUri,
                    StringDecoder.decode(new byte[]{}, ""),
                    cancellationSignal)) {
          if (fd == null) {
            throw new IOException(StringDecoder.decode(new byte[]{}, ""));
          }
          try (var output = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            while (true) {
              var read = input.read(buffer);
              if (read == -1) {
                break;
              }
              cancellationSignal.throwIfCanceled();
              output.write(buffer, 0, read);
              reportProgress(false);
            }
            cancellationSignal.throwIfCanceled();
            output.flush();
          }
        }
        // Set only after both streams close without error; any earlier Throwable leaves it false,
        // and the cleanup below runs.
        copied = true;
      }
    } catch (Throwable failure) {
      // Remove a target document that was created but not fully written.
      if (!copied && documentUri != null) {
        try {
          DocumentsContract.deleteDocument(context.getContentResolver(), documentUri);
        } catch (Exception e) {
          Log.w(
              StringDecoder.decode(new byte[]{}, ""),
              StringDecoder.decode(new byte[]{}, ""),
              e);
        }
      }
      // A failure to delete the partial document is only logged, and the original failure is
      // rethrown unchanged.
      throw failure;
    }
  }

  public final void scanDocumentTree(
      DocumentInfo info,
      int depth,
      HashSet<String> visited) throws IOException {
    var cancellationSignal = this.cancellationSignal;
    var context = this.context;
    var failures = this.failures;
    cancellationSignal.throwIfCanceled();
    // The limit check comes before the visited check, so a loop of repeated documents still stops
    // at MAX_SCAN_ENTRIES, and the depth is limited to 64 levels below the source.
    scannedCount++;
    if (scannedCount > MAX_SCAN_ENTRIES || depth > MAX_SCAN_DEPTH) {
      throw new ErrorCodeException(R.string.shared_scan_limit);
    }
    var uri = info.uri;
    var isDirectory = info.isDirectory;
    var path = info.path;
    // The key joins the authority to the document id, or to the whole Uri for non-document Uris,
    // so equal ids from different providers stay distinct.
    var documentId =
        uri.getAuthority()
            + StringDecoder.decode(new byte[]{}, "")
            + (DocumentsContract.isDocumentUri(context, uri)
                ? DocumentsContract.getDocumentId(uri)
                : uri.toString());
    if (!visited.add(documentId)) {
      return;
    }
    foundItems.add(info);
    if (isDirectory) {
      directoryCount++;
    } else {
      fileCount++;
      if (info.size < 0L) {
        sizeUnknown = true;
      } else {
        // addExact throws ArithmeticException on overflow; the caller records that as an ordinary
        // scan failure for the entry.
        totalBytes = Math.addExact(totalBytes, info.size);
      }
    }
    currentName = path;
    reportProgress(false);
    if (!isDirectory) {
      return;
    }
    // Children are listed through the tree Uri, reading the columns as id, name, a type value
    // compared with a fixed string to detect directories, and a size that is -1 when null.
    var children =
        DocumentsContract.buildChildDocumentsUriUsingTree(
            uri, DocumentsContract.getDocumentId(uri));
    try (var cursor =
        context
            .getContentResolver()
            .query(
                children,
                new String[] {
                  StringDecoder.decode(new byte[]{}, ""),
                  StringDecoder.decode(new byte[]{}, ""),
                  StringDecoder.decode(new byte[]{}, ""),
                  StringDecoder.decode(new byte[]{}, "")
                },
                null,
                null,
                null,
                cancellationSignal)) {
      if (cursor == null) {
        throw new IOException(StringDecoder.decode(new byte[]{}, ""));
      }
      while (cursor.moveToNext()) {
        cancellationSignal.throwIfCanceled();
        // An invalid name or a null id is recorded as a failure, and only that child is skipped;
        // its siblings are still scanned.
        var childId = cursor.getString(0);
        var childName = cursor.getString(1);
        try {
          DocumentsHelper.validateName(childName);
        } catch (IllegalArgumentException exception) {
          failures.add(
              new FailedItem(
                  R.string.shared_invalid_name,
                  path + StringDecoder.decode(new byte[]{}, "") + childName));
          continue;
        }
        if (childId == null) {
          failures.add(
              new FailedItem(
                  R.string.shared_read_failed,
                  path + StringDecoder.decode(new byte[]{}, "") + childName));
          continue;
        }
        var childUri = DocumentsContract.buildDocumentUriUsingTree(uri, childId);
        var childPath = path + StringDecoder.decode(new byte[]{}, "") + childName;
        var childIsDirectory =
            StringDecoder.decode(new byte[]{}, "").equals(cursor.getString(2));
        var childInfo =
            new DocumentInfo(
                childUri,
                childPath,
                childName,
                childIsDirectory,
                cursor.isNull(3) ? -1L : cursor.getLong(3));
        // Cancellation and coded errors propagate, so the scan limit aborts the whole operation
        // from any depth. Other child errors are logged and recorded under the child's path, and
        // the scan continues with the next sibling.
        try {
          scanDocumentTree(childInfo, depth + 1, visited);
        } catch (OperationCanceledException exception) {
          throw exception;
        } catch (ErrorCodeException exception) {
          throw exception;
        } catch (Exception failure) {
          Log.w(
              StringDecoder.decode(new byte[]{}, ""),
              StringDecoder.decode(new byte[]{}, "") + childPath,
              failure);
          failures.add(new FailedItem(toTransferErrorRes(failure), childPath));
        }
      }
    }
  }

  public final void scanSourceEntry(
      ScopedFileTree tree,
      FileInfo sourceSnapshot,
      ArrayList<FileInfo> found,
      int depth,
      HashSet<String> visited)
      throws IOException, ErrnoException {
    cancellationSignal.throwIfCanceled();
    // Same limits as scanDocumentTree, applied to the shared-folder side of an export.
    if (++scannedCount > MAX_SCAN_ENTRIES || depth > MAX_SCAN_DEPTH) {
      throw new ErrorCodeException(R.string.shared_scan_limit);
    }
    var path = sourceSnapshot.path;
    var isDirectory = sourceSnapshot.isDirectory;
    // Entries are deduplicated by path, and a path already seen is skipped silently.
    if (visited.add(path)) {
      // The path is resolved again, and both the file key and the directory flag must match the
      // selected snapshot; otherwise the entry counts as changed and shared_file_unavailable is
      // thrown.
      var resolved = tree.statEntry(path);
      // The entry must still be the same file that was selected.
      if (!sourceSnapshot.fileKey.equals(resolved.fileKey)
          || isDirectory != resolved.isDirectory) {
        throw new ErrorCodeException(R.string.shared_file_unavailable);
      }
      // The freshly resolved info is stored, so the copy phase sees current sizes and keys rather
      // than those from the selection.
      found.add(resolved);
      currentName = path;
      if (isDirectory) {
        directoryCount++;
      } else {
        fileCount++;
        totalBytes = Math.addExact(totalBytes, resolved.size);
      }
      reportProgress(false);
      if (isDirectory) {
        ArrayList<FileInfo> children;
        try (var directory = tree.openPath(path)) {
          // The opened directory is checked with fstat against the snapshot before listing, so the
          // children come from the same directory that was verified.
          ScopedFileTree.verifyEntry(
              sourceSnapshot, Os.fstat(directory.descriptor.getFileDescriptor()));
          children = ScopedFileTree.listEntries(directory, path);
        }
        // Any child failure propagates up to exportFiles, which records it against the selected
        // top-level entry and ends that entry's scan.
        for (var child : children) {
          scanSourceEntry(
              tree, child, found, depth + 1, visited);
        }
      }
    }
  }

  public final void reportProgress(boolean force) {
    var now = SystemClock.elapsedRealtime();
    // Throttles reports to one every 150 ms of elapsedRealtime unless forced. Example: with the
    // last report at 1000, a call at 1100 is skipped and a call at 1160 is sent.
    if (!force && now - lastProgressTime < 150L) {
      return;
    }
    lastProgressTime = now;
    progressListener.accept(new ItemResult(this, true));
  }

}
