/*
 * Builds and parses the document ids of one VM's shared folder, each in the form
 * vmId:identity:version:path.
 */
package unnamed;

import android.net.Uri;

/**
 * Identity of one VM's shared folder: the VM, the identity it had when the folder was opened and the folder version.
 * A document id is this identity followed by the path inside the folder, so an id made for an earlier identity no
 * longer resolves.
 */
public final class SharedFileRecord {
    public final String vmId;
    public final int version;
    public final String identity;

    public SharedFileRecord(String vmId, int version, String identity) {
        this.vmId = vmId;
        this.version = version;
        this.identity = identity;
    }

    /** The document id of {@code relativePath} inside this folder ("" is the folder itself). */
    public final String toDocumentId(String relativePath) {
        // vmId and identity are Uri-encoded, so any colon inside them becomes %3A and only the
        // path can hold raw colons. Example: vmId vm1, identity abc, version 3 and path docs/a.txt
        // give vm1:abc:3:docs/a.txt.
        return Uri.encode(vmId) + ':' + Uri.encode(identity) + ':' + version + ':' + relativePath;
    }

    /** The folder identity a document id belongs to; IllegalArgumentException if it is no id of this provider. */
    public static SharedFileRecord fromDocumentId(String documentId) {
        String[] parts = split(documentId);
        try {
            // The id holds the fields in the order vm, identity, version, while the constructor
            // takes vm, version, identity. A non-numeric version is also reported as
            // IllegalArgumentException.
            return new SharedFileRecord(Uri.decode(parts[0]), Integer.parseInt(parts[2]), Uri.decode(parts[1]));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(documentId, e);
        }
    }

    /** The path inside the shared folder a document id names. */
    public static String pathOf(String documentId) {
        return split(documentId)[3];
    }

    private static String[] split(String documentId) {
        // The limit of 4 leaves every colon after the third inside the path and keeps an empty
        // path field, so vm1:abc:3: still splits into four parts. An id with fewer parts, or a
        // null id, throws.
        String[] parts = documentId == null ? new String[0] : documentId.split(":", 4);
        if (parts.length != 4) {
            throw new IllegalArgumentException(String.valueOf(documentId));
        }
        return parts;
    }
}
