/*
 * Describes received content as clip, flags and source type. unwrap and getContentInfo expose the
 * platform object behind it.
 */
package unnamed;

import android.content.ClipData;
import android.view.ContentInfo;

/** The content a view receives (a paste, a drop), as the platform's ContentInfo. */
public interface ContentInfoSource {
    Object unwrap();

    ClipData getClip();

    int getFlags();

    int getSource();

    ContentInfo getContentInfo();
}
