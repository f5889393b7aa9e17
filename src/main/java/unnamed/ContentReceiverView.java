/*
 * Subclasses implement performReceiveContent to take the payload and return the part they did not
 * consume, or null if they consumed it all.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import androidx.core.view.ContentInfoCompat;

/** A view that takes received content (paste, drag and drop) itself when no listener consumes it. */
public abstract class ContentReceiverView extends View {
    public ContentReceiverView(Context context) {
        super(context);
    }

    public abstract ContentInfoCompat performReceiveContent(ContentInfoCompat payload);
}
