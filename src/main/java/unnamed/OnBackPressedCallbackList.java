package unnamed;

import java.util.ArrayList;

/** A back dispatcher's callbacks, the most recently added last. */
public final class OnBackPressedCallbackList extends ArrayList<ActivityBackCallback> {
}
