/*
 * Maps each scene-root view group to the transitions running in it, as an ArrayMap sized by the
 * given capacity.
 */
package unnamed;

import android.view.ViewGroup;

import androidx.collection.ArrayMap;

import java.util.ArrayList;

/** The transitions running per scene root. */
public final class SceneRoot extends ArrayMap<ViewGroup, ArrayList<Transition>> {
    public SceneRoot(int capacity) {
        super(capacity);
    }
}
