/*
 * A base class offering subclasses a mutable, string-keyed map of tagged values.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Something that keeps tagged values, among them its saved-state handle controller. */
public class SavedStateHolderOwner {
    public final Map<String, Object> taggedValues = new HashMap<>();
}
