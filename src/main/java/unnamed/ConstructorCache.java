/*
 * An untyped SimpleArrayMap with an initial capacity; it grows past that capacity as entries are
 * added.
 */
package unnamed;

import androidx.collection.SimpleArrayMap;

/** Small array-backed map (constructor cache of the view inflater). */
public class ConstructorCache extends SimpleArrayMap<Object, Object> {
    public ConstructorCache(int capacity) {
        super(capacity);
    }
}
