/*
 * Adapts the platform View.AccessibilityDelegate to an AccessibilityDelegateCompat: each override
 * passes its arguments straight to the matching method of wrapper and returns that method's
 * answer, so all behaviour lives in the compat delegate.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/** The platform delegate installed on a view; hands every call to its AccessibilityDelegateCompat. */
public final class PlatformAccessibilityDelegate extends View.AccessibilityDelegate {
    /**
     * The compat delegate that every call is forwarded to; it is fixed at construction.
     */
    public final AccessibilityDelegateCompat wrapper;

    public PlatformAccessibilityDelegate(AccessibilityDelegateCompat wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        return wrapper.dispatchPopulateAccessibilityEvent(host, event);
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        wrapper.onInitializeAccessibilityEvent(host, event);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        // The only call that converts an argument: the platform node info is wrapped in
        // AccessibilityNodeInfoCompat, so the compat delegate's edits land on the same node the
        // platform passed in.
        wrapper.onInitializeAccessibilityNodeInfo(host, AccessibilityNodeInfoCompat.wrap(info));
    }

    @Override
    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        wrapper.onPopulateAccessibilityEvent(host, event);
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return wrapper.onRequestSendAccessibilityEvent(host, child, event);
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        wrapper.sendAccessibilityEvent(host, eventType);
    }

    @Override
    public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
        wrapper.sendAccessibilityEventUnchecked(host, event);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Returns whether the wrapper handled the action; the Bundle carries the action's
        // arguments and may be null.
        return wrapper.performAccessibilityAction(host, action, args);
    }
}
