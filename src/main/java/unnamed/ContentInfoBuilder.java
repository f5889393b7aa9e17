/*
 * Setters fill in the link, flags and extras before build() returns the finished content.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;

/** Builds received content. */
public interface ContentInfoBuilder {
    ContentInfoCompat build();

    void setLinkUri(Uri uri);

    void setFlags(int flags);

    void setExtras(Bundle extras);
}
