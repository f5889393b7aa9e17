package unnamed;

import androidx.collection.SimpleArrayMap;

/** Small array-backed map (constructor cache of the view inflater). */
public class TimestampMap extends SimpleArrayMap<Object, Object> {
    public TimestampMap(int capacity) {
        super(capacity);
    }
}
