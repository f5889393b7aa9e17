/*
 * Wraps a platform View.AccessibilityDelegate and forwards most accessibility callbacks to it
 * unchanged, converting between compat and platform types where needed. performAccessibilityAction
 * tries three handlers in turn: an action list stored as a tag on the host view, then the wrapped
 * delegate, then a clickable-span lookup. Both constructors create the bridge with a reference
 * back to this instance.
 */
package unnamed;

import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.dalbelix.app.x86_64.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class AccessibilityDelegateCompat {
    /**
     * Shared delegate used by the no-argument constructor, so every default instance forwards to
     * the same platform object.
     */
    public static final View.AccessibilityDelegate DEFAULT_DELEGATE = new View.AccessibilityDelegate();
    public final View.AccessibilityDelegate delegate;
    public final PlatformAccessibilityDelegate bridge;

    public AccessibilityDelegateCompat() {
        this(DEFAULT_DELEGATE);
    }

    public AccessibilityDelegateCompat(View.AccessibilityDelegate accessibilityDelegate) {
        this.delegate = accessibilityDelegate;
        this.bridge = new PlatformAccessibilityDelegate(this);
    }

    /**
     * Returns true once a handler accepts the action. If the tag list is missing it is treated as
     * empty. Only the first entry whose id matches is used, so later duplicates with the same id
     * are never reached. A matching entry with no command yields false rather than moving on to
     * other entries.
     */
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        boolean z;
        Reference reference;
        List<AccessibilityAction> list = (List) host.getTag(R.id.tag_accessibility_actions);
        if (list == null) {
            list = Collections.EMPTY_LIST;
        }
        int i = 0;
        while (true) {
            if (i < list.size()) {
                AccessibilityAction accessibilityAction = (AccessibilityAction) list.get(i);
                if (accessibilityAction.getId() == action) {
                    Class cls = accessibilityAction.commandClass;
                    FileCopyTask fileCopyTask = accessibilityAction.command;
                    if (fileCopyTask != null) {
                        if (cls != null) {
                            try {
                                // The argument instance is never usable here, so this always ends in the logged failure
                                Object newInstance = cls.getDeclaredConstructor().newInstance();
                                if (newInstance == null) {
                                    throw new NullPointerException();
                                }
                                throw new ClassCastException();
                            } catch (Exception e) {
                                Log.e("A11yActionCompat", "Failed to execute command with argument class ViewCommandArgument: " + cls.getName(), e);
                            }
                        }
                        // Runs the command by removing a VM entry for the profile's user id and
                        // the command's token string; the result of removeVmEntry becomes the
                        // result of this stage.
                        HomeListAdapter homeListAdapter = (HomeListAdapter) fileCopyTask.host;
                        DeviceProfile deviceProfile = (DeviceProfile) fileCopyTask.payload;
                        String str = (String) fileCopyTask.token;
                        z = ((RuntimeCardHolder) homeListAdapter.owner).host.removeVmEntry(deviceProfile.userId, str);
                        break;
                    }
                    z = false;
                    break;
                } else {
                    i++;
                }
            } else {
                z = false;
                break;
            }
        }
        // The wrapped delegate is asked only when the registered actions did not handle the
        // action.
        if (!z) {
            z = this.delegate.performAccessibilityAction(host, action, args);
        }
        // The span fallback needs a non-null args bundle. A missing id defaults to -1, so a bundle
        // without it finds no span unless one is stored under -1.
        if (!z && action == R.id.accessibility_action_clickable_span && args != null) {
            boolean clicked = false;
            int i2 = args.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", -1);
            SparseArray sparseArray = (SparseArray) host.getTag(R.id.tag_accessibility_clickable_spans);
            // Spans are kept as weak references, so a collected span counts as not handled.
            if (sparseArray != null && (reference = (WeakReference) sparseArray.get(i2)) != null) {
                ClickableSpan clickableSpan = (ClickableSpan) reference.get();
                if (clickableSpan != null) {
                    CharSequence text = host.createAccessibilityNodeInfo().getText();
                    // The span is clicked only if it is still one of the spans in the host's
                    // current node text; a span that is no longer there, or non-Spanned text,
                    // leaves the result false.
                    ClickableSpan[] clickableSpanArr = text instanceof Spanned ? (ClickableSpan[]) ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class) : null;
                    for (int i3 = 0; clickableSpanArr != null && i3 < clickableSpanArr.length; i3++) {
                        if (clickableSpan.equals(clickableSpanArr[i3])) {
                            clickableSpan.onClick(host);
                            clicked = true;
                            break;
                        }
                    }
                }
            }
            // This overwrites the earlier false result, so the method returns whether a span was
            // actually clicked.
            z = clicked;
        }
        return z;
    }

    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        this.delegate.onPopulateAccessibilityEvent(host, event);
    }

    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        this.delegate.onInitializeAccessibilityEvent(host, event);
    }

    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        return this.delegate.dispatchPopulateAccessibilityEvent(host, event);
    }

    /**
     * Returns null when the delegate has no provider, and otherwise a new wrapper around it on
     * each call.
     */
    public ContentInfoWrapper getAccessibilityNodeProvider(View host) {
        AccessibilityNodeProvider accessibilityNodeProvider = this.delegate.getAccessibilityNodeProvider(host);
        if (accessibilityNodeProvider != null) {
            return new ContentInfoWrapper(accessibilityNodeProvider, (byte) 0);
        }
        return null;
    }

    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        // The compat info is unwrapped so the platform delegate receives the underlying node
        // object.
        this.delegate.onInitializeAccessibilityNodeInfo(host, info.unwrap());
    }

    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return this.delegate.onRequestSendAccessibilityEvent(host, child, event);
    }

    public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
        this.delegate.sendAccessibilityEventUnchecked(host, event);
    }

    public void sendAccessibilityEvent(View host, int eventType) {
        this.delegate.sendAccessibilityEvent(host, eventType);
    }
}
