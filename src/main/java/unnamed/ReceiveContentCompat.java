/*
 * A thin bridge from ContentInfoCompat to the platform content-receiving calls of a
 * ContentReceiverView.
 */
package unnamed;

import android.view.ContentInfo;

import androidx.core.view.ContentInfoCompat;

/** Content receiving as done by the platform from API 31. */
public final class ReceiveContentCompat {
    public static String[] getMimeTypes(ContentReceiverView view) {
        return view.getReceiveContentMimeTypes();
    }

    public static ContentInfoCompat performReceiveContent(ContentReceiverView view, ContentInfoCompat payload) {
        ContentInfo platformPayload = payload.toContentInfo();
        ContentInfo remaining = view.performReceiveContent(platformPayload);
        // Null means the view consumed everything. If the view returns the very payload it was
        // given, the original compat object comes back instead of a new wrapper; any other
        // remainder is wrapped.
        if (remaining == null) {
            return null;
        }
        return remaining == platformPayload ? payload : ContentInfoCompat.toContentInfoCompat(remaining);
    }
}
