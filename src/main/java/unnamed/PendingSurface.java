/*
 * Pairs a surface with a sequence number; close releases the surface and does nothing when it is
 * null, so a holder can close it unconditionally.
 */
package unnamed;

import android.view.Surface;

/** A surface copy waiting to be sent to the GPU service, with the sequence number that orders it. */
public final class PendingSurface {
    public final long sequence;
    public final Surface surface;

    public PendingSurface(long sequence, Surface surface) {
        this.sequence = sequence;
        this.surface = surface;
    }

    /** Releases the surface copy (it has been sent, replaced or dropped). */
    public final void close() {
        if (surface != null) {
            surface.release();
        }
    }
}
