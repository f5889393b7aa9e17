/*
 * An immutable action record: defaultAction pairs the framework long-click id with no action
 * object, label or command. Callers read the fields directly; only the id has a getter.
 */
package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

/** An accessibility action the app puts on a view: its id, its label, and the command it runs. */
public final class AccessibilityAction {
    /** The action a quick-launch shortcut replaces: the long press. */
    public static final AccessibilityAction defaultAction =
            new AccessibilityAction(null, AccessibilityNodeInfo.ACTION_LONG_CLICK, null, null, null);

    public final Object action;
    public final int id;
    public final CharSequence label;
    public final FileCopyTask command;
    public final Class argumentClass;
    public final Class commandClass;

    /**
     * Each field is final and set once here. action, label, command and argumentClass may all be
     * null, as defaultAction shows.
     */
    public AccessibilityAction(Object action, int id, CharSequence label, FileCopyTask command, Class argumentClass) {
        this.action = action;
        this.id = id;
        this.label = label;
        this.command = command;
        this.argumentClass = argumentClass;
        this.commandClass = argumentClass;
    }

    public int getId() {
        return id;
    }
}
