/*
 * Static helpers giving views version-dependent behaviour: newer API levels call small per-version
 * helper classes, older ones emulate the feature with view tags, a reflective field read or a
 * shared listener. They cover window insets, the accessibility delegate and pane title,
 * accessibility state events, content receiving and unhandled key events. The key pair works in
 * order: preDispatchUnhandledKeyEvent records, per key code, the view chosen for a key-down, and
 * dispatchUnhandledKeyEvent looks that record up once per event and drops it on key-up. Static
 * fields cache a reflective field, a failure flag and per-view helpers.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentListener;

import com.dalbelix.app.x86_64.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public abstract class ViewCompat {
    /**
     * Once set, getAccessibilityDelegate returns null below API 29 without trying reflection
     * again.
     */
    public static boolean accessibilityDelegateFailed;
    /**
     * Created lazily by getViewHelper; weak keys let a helper go once its view is unreachable.
     */
    public static WeakHashMap viewHelpers;

    /**
     * Looked up and made accessible on first use, then reused.
     */
    public static Field delegateField;

    /**
     * Shared by every view with a pane title; paneTitleViews keeps each view's last visibility.
     */
    public static final PaneTitleListener paneTitleListener = new PaneTitleListener();

    /**
     * A null platform insets object makes this a no-op; when the view returns insets different
     * from those passed in, the returned value is handed to InsetsWrapper.wrap with the view.
     */
    public static void applyWindowInsets(View view, InsetsWrapper insets) {
        WindowInsets windowInsets = insets.toWindowInsets();
        if (windowInsets != null) {
            WindowInsets value;
            if (Build.VERSION.SDK_INT >= 30) {
                value = WindowInsetsApi30.applyWindowInsets(view, windowInsets);
            } else {
                value = WindowInsetsApi21.applyWindowInsets(view, windowInsets);
            }
            if (!value.equals(windowInsets)) {
                InsetsWrapper.wrap(value, view);
            }
        }
    }

    /**
     * API 29 and up uses the platform getter. Below that the field is read, and any value that is
     * not an AccessibilityDelegate, null included, yields null. Any Throwable sets the failure
     * flag, so later calls skip reflection.
     */
    public static View.AccessibilityDelegate getAccessibilityDelegate(View view) {
        if (Build.VERSION.SDK_INT >= 29) {
            return AccessibilityDelegateApi29.getAccessibilityDelegate(view);
        } else {
            if (ViewCompat.accessibilityDelegateFailed) {
                return null;
            }
            // Older platforms keep the delegate in a private field, read reflectively.
            Object obj = null;
            try {
                if (ViewCompat.delegateField == null) {
                    Field field = View.class.getDeclaredField("mAccessibilityDelegate");
                    ViewCompat.delegateField = field;
                    field.setAccessible(true);
                }
                Object obj2 = ViewCompat.delegateField.get(view);
                if (obj2 instanceof View.AccessibilityDelegate) {
                    obj = obj2;
                }
                return (View.AccessibilityDelegate) obj;
            } catch (Throwable th) {
                ViewCompat.accessibilityDelegateFailed = true;
                return null;
            }
        }
    }

    /**
     * API 31 and up reads the platform's list; older versions read the array stored in a view tag,
     * which is null when nothing was stored.
     */
    public static String[] getOnReceiveContentMimeTypes(ContentReceiverView contentReceiverView) {
        String[] mimeTypes;
        if (Build.VERSION.SDK_INT >= 31) {
            mimeTypes = ReceiveContentCompat.getMimeTypes(contentReceiverView);
        } else {
            mimeTypes = (String[]) contentReceiverView.getTag(R.id.tag_on_receive_content_mime_types);
        }

        return mimeTypes;
    }

    /**
     * Stores the title in a tag, then a non-null title registers the view with the shared
     * listener, recording whether it is shown in a visible window and adding the layout listener
     * only if already attached. A null title removes the view from the map and detaches both
     * listeners.
     */
    public static void setAccessibilityPaneTitle(View view, CharSequence paneTitle) {
        (new ViewTagSetter(R.id.tag_accessibility_pane_title, CharSequence.class, 8, 28, (byte) 1)).set(view, paneTitle);
        if (paneTitle != null) {
            ViewCompat.paneTitleListener.paneTitleViews.put(view, view.isShown() && (view.getWindowVisibility() == View.VISIBLE));
            view.addOnAttachStateChangeListener(ViewCompat.paneTitleListener);
            if (view.isAttachedToWindow()) {
                view.getViewTreeObserver().addOnGlobalLayoutListener(ViewCompat.paneTitleListener);
            }
            return;
        }
        ViewCompat.paneTitleListener.paneTitleViews.remove(view);
        view.removeOnAttachStateChangeListener(ViewCompat.paneTitleListener);
        view.getViewTreeObserver().removeOnGlobalLayoutListener(ViewCompat.paneTitleListener);
    }

    /**
     * Below API 28 only; otherwise returns false. On key-down it rebuilds the helper's view set
     * from every live view in the shared pendingViews list plus all its View ancestors.
     * findKeyTarget then picks a target, and for a non-modifier key-down the target is recorded
     * under its key code for dispatchUnhandledKeyEvent. Returns true only when a target was found.
     */
    public static boolean preDispatchUnhandledKeyEvent(View view, KeyEvent keyEvent) {
        if (Build.VERSION.SDK_INT < 28) {
            final ArrayList pendingViews = UnhandledKeyHelper.pendingViews;
            UnhandledKeyHelper helper = (UnhandledKeyHelper) view.getTag(R.id.tag_unhandled_key_event_manager);
            if (helper == null) {
                helper = new UnhandledKeyHelper();
                helper.unhandledKeyViews = null;
                helper.tagStore = null;
                helper.rootRef = null;
                view.setTag(R.id.tag_unhandled_key_event_manager, helper);
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                WeakHashMap unhandledKeyViews = helper.unhandledKeyViews;
                if (unhandledKeyViews != null) {
                    unhandledKeyViews.clear();
                }
                if (!pendingViews.isEmpty()) {
                    // The shared list is read and pruned under its own lock.
                    synchronized (pendingViews) {
                        if (helper.unhandledKeyViews == null) {
                            helper.unhandledKeyViews = new WeakHashMap<>();
                        }
                        // Collect every pending view and its ancestors, dropping collected references.
                        for (int i = pendingViews.size() - 1; i >= 0; i--) {
                            View pendingView = (View) ((WeakReference) pendingViews.get(i)).get();
                            if (pendingView == null) {
                                pendingViews.remove(i);
                            } else {
                                helper.unhandledKeyViews.put(pendingView, Boolean.TRUE);
                                for (ViewParent parent = pendingView.getParent(); parent instanceof View; parent = parent.getParent()) {
                                    helper.unhandledKeyViews.put((View) parent, Boolean.TRUE);
                                }
                            }
                        }
                    }
                }
            }
            View keyTarget = helper.findKeyTarget(view);
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode = keyEvent.getKeyCode();
                if (keyTarget != null && !KeyEvent.isModifierKey(keyCode)) {
                    SparseArray tagStore = helper.tagStore;
                    if (tagStore == null) {
                        tagStore = new SparseArray<>();
                        helper.tagStore = tagStore;
                    }
                    // A weak reference keeps the record from holding a detached view in memory.
                    tagStore.put(keyCode, new WeakReference<>(keyTarget));
                }
            }
            if (keyTarget != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Repeated calls with the same view return the same helper while the view stays reachable.
     */
    public static ViewAccessibilityHelper getViewHelper(View view) {
        if (ViewCompat.viewHelpers == null) {
            ViewCompat.viewHelpers = new WeakHashMap();
        }

        ViewAccessibilityHelper helper = (ViewAccessibilityHelper) ViewCompat.viewHelpers.get(view);
        if (helper == null) {
            helper = new ViewAccessibilityHelper(view);
            ViewCompat.viewHelpers.put(view, helper);
        }
        return helper;
    }

    /**
     * Below API 28 only. rootRef holds the last event seen, so calling again with the same
     * KeyEvent object returns false at once. Key-up removes the record for its key code; other
     * actions only read it. With no record the result is false; with one, it is false when the
     * target is attached and has a non-empty listener list tag, and true otherwise.
     */
    public static boolean dispatchUnhandledKeyEvent(View view, KeyEvent keyEvent) {
        if (Build.VERSION.SDK_INT < 28) {
            final ArrayList pendingViews = UnhandledKeyHelper.pendingViews;
            UnhandledKeyHelper helper = (UnhandledKeyHelper) view.getTag(R.id.tag_unhandled_key_event_manager);
            Reference targetRef = null;
            if (helper == null) {
                helper = new UnhandledKeyHelper();
                helper.unhandledKeyViews = null;
                helper.tagStore = null;
                helper.rootRef = null;
                view.setTag(R.id.tag_unhandled_key_event_manager, helper);
            }
            Reference lastEventRef = helper.rootRef;
            // Each key event is handled only once.
            if (lastEventRef == null || lastEventRef.get() != keyEvent) {
                helper.rootRef = new WeakReference<>(keyEvent);
                SparseArray tagStore = helper.tagStore;
                if (tagStore == null) {
                    tagStore = new SparseArray<>();
                    helper.tagStore = tagStore;
                }
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    int index = tagStore.indexOfKey(keyEvent.getKeyCode());
                    if (index >= 0) {
                        targetRef = (WeakReference) tagStore.valueAt(index);
                        tagStore.removeAt(index);
                    }
                }
                if (targetRef == null) {
                    targetRef = (WeakReference) tagStore.get(keyEvent.getKeyCode());
                }
                if (targetRef != null) {
                    View keyTarget = (View) targetRef.get();
                    if (keyTarget != null && keyTarget.isAttachedToWindow()) {
                        ArrayList listeners = (ArrayList) keyTarget.getTag(R.id.tag_unhandled_key_listeners);
                        if (listeners != null) {
                            int lastIndex = listeners.size() - 1;
                            if (lastIndex >= 0) {
                                UnhandledKeyEventListener.onUnhandledKeyEvent();
                                return false;
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null argument keeps a default compat delegate only when the current platform delegate is a
     * PlatformAccessibilityDelegate; otherwise the delegate is cleared. A view whose importance is
     * AUTO is promoted to YES before the bridge is installed.
     */
    public static void setAccessibilityDelegate(View view, AccessibilityDelegateCompat accessibilityDelegateCompat) {
        AccessibilityDelegateCompat newAccessibilityDelegateCompat = accessibilityDelegateCompat;
        if (accessibilityDelegateCompat == null) {
            View.AccessibilityDelegate accessibilityDelegate = getAccessibilityDelegate(view);
            if (accessibilityDelegate instanceof PlatformAccessibilityDelegate) {
                newAccessibilityDelegateCompat = new AccessibilityDelegateCompat();
            } else {
                newAccessibilityDelegateCompat = null;
            }
        }

        if (view.getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        view.setAccessibilityDelegate(newAccessibilityDelegateCompat == null ? null : newAccessibilityDelegateCompat.bridge);
    }

    /**
     * Creating the list in the tag on first call means callers always get a non-null list whose
     * additions stay on the view.
     */
    public static ArrayList getAccessibilityActions(View view) {
        ArrayList arrayList = (ArrayList) view.getTag(R.id.tag_accessibility_actions);
        if (arrayList == null) {
            arrayList = new ArrayList();
            view.setTag(R.id.tag_accessibility_actions, arrayList);
        }
        return arrayList;
    }

    /**
     * API 31 and up delegates to the platform. Below that, a listener stored in a tag sees the
     * content first; its null result is returned as is, otherwise what it returns goes to the
     * view's own performReceiveContent. Without a listener the view receives the whole payload.
     */
    public static ContentInfoCompat performReceiveContent(ContentReceiverView contentReceiverView, ContentInfoCompat contentInfoCompat) {
        if (Log.isLoggable("ViewCompat", Log.DEBUG)) {
            Log.d("ViewCompat", "performReceiveContent: " + contentInfoCompat + ", view=" + contentReceiverView.getClass().getSimpleName() + "[" + contentReceiverView.getId() + "]");
        }
        if (Build.VERSION.SDK_INT >= 31) {
            return ReceiveContentCompat.performReceiveContent(contentReceiverView, contentInfoCompat);
        }
        OnReceiveContentListener receiveContentListener = (OnReceiveContentListener) contentReceiverView.getTag(R.id.tag_on_receive_content_listener);
        if (receiveContentListener != null) {
            ContentInfoCompat onReceiveContent = receiveContentListener.onReceiveContent(contentReceiverView, contentInfoCompat);
            if (onReceiveContent == null) {
                return null;
            }
            return contentReceiverView.performReceiveContent(onReceiveContent);
        }
        return contentReceiverView.performReceiveContent(contentInfoCompat);
    }

    /**
     * Earlier versions do nothing; the final argument is always 0.
     */
    public static void saveAttributeData(View view, Context context, int[] attrs, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr) {
        if (Build.VERSION.SDK_INT >= 29) {
            AccessibilityDelegateApi29.saveAttributeData(view, context, attrs, attributeSet, typedArray, defStyleAttr, 0);
        }
    }

    /**
     * Nothing happens unless accessibility is enabled. A pane is visible when it has a title and
     * is shown in a visible window. Cases are tried in order: a live region or visible pane sends
     * an event from the view, a window-state change with the title when visible, else a content
     * change; a disappearing pane sends a populated window-state event through the
     * AccessibilityManager; otherwise the parent is told of a subtree change.
     */
    public static void sendAccessibilityStateChanged(View view, int changeType) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager.isEnabled()) {
            int sdkInt = Build.VERSION.SDK_INT;
            Object paneTitle = null;
            Object currentPaneTitle;
            if (sdkInt >= 28) {
                currentPaneTitle = PaneTitleGetterApi28.getPaneTitle(view);
            } else {
                currentPaneTitle = view.getTag(R.id.tag_accessibility_pane_title);
                // A tag that is not a CharSequence counts as no title.
                if (!CharSequence.class.isInstance(currentPaneTitle)) {
                    currentPaneTitle = null;
                }
            }
            boolean paneVisible = currentPaneTitle != null && view.isShown() && view.getWindowVisibility() == View.VISIBLE;
            if (view.getAccessibilityLiveRegion() != View.ACCESSIBILITY_LIVE_REGION_NONE || paneVisible) {
                AccessibilityEvent event = AccessibilityEvent.obtain();
                event.setEventType(!paneVisible ? AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED : AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                event.setContentChangeTypes(changeType);
                if (paneVisible) {
                    List<CharSequence> text = event.getText();
                    if (sdkInt >= 28) {
                        paneTitle = PaneTitleGetterApi28.getPaneTitle(view);
                    } else {
                        Object tag = view.getTag(R.id.tag_accessibility_pane_title);
                        if (CharSequence.class.isInstance(tag)) {
                            paneTitle = tag;
                        }
                    }
                    // The title is read from the same source as above, and paneVisible required it
                    // to be non-null.
                    text.add((CharSequence) paneTitle);
                    if (view.getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
                        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    }
                }
                view.sendAccessibilityEventUnchecked(event);
                return;
            }
            if (changeType == AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_DISAPPEARED) {
                AccessibilityEvent event = AccessibilityEvent.obtain();
                // The view fills in its standard fields before type, change and source are set,
                // and populates its text before the title is appended.
                view.onInitializeAccessibilityEvent(event);
                event.setEventType(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                event.setContentChangeTypes(changeType);
                event.setSource(view);
                view.onPopulateAccessibilityEvent(event);
                List<CharSequence> text = event.getText();
                if (sdkInt >= 28) {
                    paneTitle = PaneTitleGetterApi28.getPaneTitle(view);
                } else {
                    Object tag = view.getTag(R.id.tag_accessibility_pane_title);
                    if (CharSequence.class.isInstance(tag)) {
                        paneTitle = tag;
                    }
                }
                text.add((CharSequence) paneTitle);
                accessibilityManager.sendAccessibilityEvent(event);
                return;
            }
            if (view.getParent() != null) {
                ViewParent parent = view.getParent();
                try {
                    // An AbstractMethodError from a parent lacking this method is logged and the
                    // change is dropped.
                    parent.notifySubtreeAccessibilityStateChanged(view, view, changeType);
                    return;
                } catch (AbstractMethodError e) {
                    Log.e("ViewCompat", view.getParent().getClass().getSimpleName().concat(" does not fully implement ViewParent"), e);
                    return;
                }
            }
        }
    }
}
