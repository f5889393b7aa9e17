/*
 * Routes back presses to the most recently added enabled callback, or to a fallback runnable when
 * none is enabled. Callbacks enter and leave the list through LifecycleOnBackPressedCancellable as
 * their owner starts and stops. Each change to the list goes through updateEnabledCallbacks, which
 * on API 33 and later registers the platform back callback only while at least one callback is
 * enabled. That platform callback is created once in the constructor, but nothing is registered
 * until onBackInvokedDispatcher has been assigned. dispatch then chooses the concrete back action
 * from the callback's kind and its owner.
 */
package unnamed;

import android.os.Build;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.dalbelix.app.DisplayActivity;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.runtime.DisplayBridge;
import com.dalbelix.app.update.UpdateUi;
import com.dalbelix.app.x86_64.R;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import unnamed.BackEventForwarder;
import unnamed.BackRunnable;
import unnamed.CallbackRemovalRunnable;
import unnamed.ActivityBackCallback;
import unnamed.OnBackApi33Helper;
import unnamed.OnBackApi34Helper;
import unnamed.OnBackPressedCallbackList;
import unnamed.StringDecoder;

public final class OnBackPressedDispatcher {
    /**
     * Cached result of the last updateEnabledCallbacks scan; comparing against it lets that method
     * act only when the answer flips.
     */
    public boolean hasEnabledCallbacks;
    public OnBackInvokedDispatcher onBackInvokedDispatcher;
    public final Runnable fallbackOnBackPressed;
    public ActivityBackCallback currentCallback;
    /**
     * Tracks whether onBackInvokedCallback is currently registered, so it is never registered or
     * unregistered twice.
     */
    public boolean isCallbackRegistered;
    public final OnBackPressedCallbackList onBackPressedCallbacks = new OnBackPressedCallbackList();
    public OnBackInvokedCallback onBackInvokedCallback;

    public OnBackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
        // Below API 33 onBackInvokedCallback stays null, so updateBackInvokedCallback never
        // registers anything and only onBackPressed handles back.
        if (Build.VERSION.SDK_INT >= 33) {
            if (Build.VERSION.SDK_INT >= 34) {
                // On API 34 the platform callback is assembled from two event forwarders and two
                // runnables, each bound to this dispatcher and told apart by a byte tag; API 33
                // gets a single runnable tagged 2.
                BackEventForwarder backEventForwarder = new BackEventForwarder(this, (byte) 0);
                BackEventForwarder backEventForwarder2 = new BackEventForwarder(this, (byte) 1);
                BackRunnable backRunnable = new BackRunnable(this, (byte) 0);
                BackRunnable backRunnable2 = new BackRunnable(this, (byte) 1);
                OnBackApi34Helper onBackApi34Helper = OnBackApi34Helper.INSTANCE;
                this.onBackInvokedCallback = onBackApi34Helper.createCallback(backEventForwarder, backEventForwarder2, backRunnable, backRunnable2);
            } else {
                BackRunnable backRunnable = new BackRunnable(this, (byte) 2);
                OnBackApi33Helper onBackApi33Helper = OnBackApi33Helper.INSTANCE;
                this.onBackInvokedCallback = onBackApi33Helper.createCallback(backRunnable);
            }
        }
    }

    public final void addCallback(androidx.lifecycle.LifecycleOwner owner, ActivityBackCallback onBackPressedCallback) {
        androidx.lifecycle.Lifecycle lifecycle = owner.getLifecycle();
        // A destroyed owner would never reach ON_START, so its callback is not attached at all.
        if (lifecycle.getCurrentState() == androidx.lifecycle.Lifecycle.State.DESTROYED) {
            return;
        }
        // The cancellable adds itself as a lifecycle observer; the callback joins the list only on
        // ON_START, which androidx replays immediately when the owner is already started.
        onBackPressedCallback.addCancellable(new LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback));
        updateEnabledCallbacks();

        // The removal runnable is assigned only after the cancellable is attached and the enabled
        // state is refreshed.
        onBackPressedCallback.removalRunnable = new CallbackRemovalRunnable(this, (byte) 0);
    }

    public final void onBackCancelled() {
        Object obj;
        // A callback saved in currentCallback takes priority; otherwise the list is searched from
        // its end.
        ActivityBackCallback callback = this.currentCallback;
        if (callback == null) {
            List list = this.onBackPressedCallbacks;
            ListIterator listIterator = list.listIterator(list.size());
            while (true) {
                if (listIterator.hasPrevious()) {
                    obj = listIterator.previous();
                    if (((ActivityBackCallback) obj).isEnabled()) {
                        break;
                    }
                } else {
                    obj = null;
                    break;
                }
            }
            callback = (ActivityBackCallback) obj;
        }
        // Clearing currentCallback makes the next back event search the list again.
        this.currentCallback = null;
    }

    public final void onBackPressed() {
        Object obj;
        ActivityBackCallback callback = currentCallback;
        // Searching backwards makes the most recently added enabled callback win; for example,
        // with list [A enabled, B disabled], B is skipped and A handles the press.
        if (callback == null) {
            OnBackPressedCallbackList onBackPressedCallbackList = onBackPressedCallbacks;
            ListIterator listIterator = onBackPressedCallbackList.listIterator(onBackPressedCallbackList.size());
            while (true) {
                if (listIterator.hasPrevious()) {
                    obj = listIterator.previous();
                    if (((ActivityBackCallback) obj).isEnabled()) {
                        break;
                    }
                } else {
                    obj = null;
                    break;
                }
            }
            callback = (ActivityBackCallback) obj;
        }
        // currentCallback is cleared before dispatching so a callback chosen for an earlier event
        // is never reused.
        currentCallback = null;
        if (callback != null) {
            dispatch(callback);
            return;
        }
        // Runs only when no callback in the list is enabled.
        fallbackOnBackPressed.run();
    }

    /** Runs the back handling of the callback's owner. */
    public static void dispatch(ActivityBackCallback callback) {
        {
            // The callback kind selects its owner: display activity, fragment manager or main activity.
            switch (callback.kind) {
                // Kind 0 expects a DisplayActivity owner: a pending update takes the press first,
                // then DisplayBridge.back(), and a toast is shown only when both decline.
                case 0:
                    DisplayActivity host = (DisplayActivity) callback.owner;
                    UpdateUi updateUi = host.updateUi;
                    if (updateUi.hasUpdateAvailable()) {
                        updateUi.updateDialogState();
                        return;
                    }
                    if (DisplayBridge.back()) {
                        return;
                    }
                    Toast.makeText(host, AppResources.sAppContext.getString(R.string.input_not_ready, new Object[0]), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // Any owner cast that does not match the kind throws ClassCastException, so a
                    // callback's kind and owner must be set together.
                    androidx.fragment.app.FragmentManager fragmentManager = (androidx.fragment.app.FragmentManager) callback.owner;
                    // Pending transactions are executed first so the back-stack count also
                    // includes queued operations.
                    fragmentManager.executePendingTransactions();
                    if (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStackImmediate();
                        return;
                    } else {
                        // With an empty back stack the press is still consumed; the fallback
                        // runnable is not called from here.
                        return;
                    }
                default:
                    // Every kind other than 0 and 1 is handled as a MainActivity: an update prompt
                    // is dismissed first, the route compared here sends the task to the background
                    // instead of finishing it, and any other route goes to handleBack.
                    MainActivity ma = (MainActivity) callback.owner;
                    if (ma.dismissUpdateIfShowing()) {
                        return;
                    }
                    if (ma.currentRoute.equals(StringDecoder.decode(new byte[]{}, ""))) {
                        ma.moveTaskToBack(true);
                        return;
                    } else {
                        ma.handleBack();
                        return;
                    }
            }
        }
    }

    public final void updateBackInvokedCallback(boolean shouldBeRegistered) {
        OnBackInvokedDispatcher onBackInvokedDispatcher = this.onBackInvokedDispatcher;
        // Without a platform dispatcher or callback this does nothing, so calls before setup are
        // ignored and not remembered.
        if (onBackInvokedDispatcher != null) {
            OnBackInvokedCallback onBackInvokedCallback = this.onBackInvokedCallback;
            if (onBackInvokedCallback != null) {
                if (shouldBeRegistered && !isCallbackRegistered) {
                    OnBackApi33Helper.INSTANCE.register(onBackInvokedDispatcher, 0, onBackInvokedCallback);
                    this.isCallbackRegistered = true;
                } else if (!shouldBeRegistered && isCallbackRegistered) {
                    OnBackApi33Helper.INSTANCE.unregister(onBackInvokedDispatcher, onBackInvokedCallback);
                    this.isCallbackRegistered = false;
                }
            }
        }
    }

    public final void updateEnabledCallbacks() {
        // The previous value is kept so the platform is touched only on a transition.
        boolean hadEnabledCallbacks = this.hasEnabledCallbacks;
        OnBackPressedCallbackList onBackPressedCallbackList = this.onBackPressedCallbacks;
        boolean hasEnabledCallbacks = false;
        if (onBackPressedCallbackList == null || !onBackPressedCallbackList.isEmpty()) {
            Iterator it = onBackPressedCallbackList.iterator();
            while (it.hasNext()) {
                if (((ActivityBackCallback) it.next()).isEnabled()) {
                    hasEnabledCallbacks = true;
                    break;
                }
            }
        }
        this.hasEnabledCallbacks = hasEnabledCallbacks;
        // Example: when the first enabled callback arrives, the flag goes from false to true and
        // the platform callback is registered; adding a second enabled one leaves it true and
        // triggers no call; removing the last one turns it false and unregisters.
        if (hasEnabledCallbacks != hadEnabledCallbacks && Build.VERSION.SDK_INT >= 33) {
            updateBackInvokedCallback(hasEnabledCallbacks);
        }
    }

    /** Keeps a callback in the dispatcher while its owner is started, and removes it for good when the owner ends. */
    public static final class LifecycleOnBackPressedCancellable implements androidx.lifecycle.LifecycleEventObserver, androidx.activity.Cancellable {
        public final OnBackPressedDispatcher dispatcher;
        public final androidx.lifecycle.Lifecycle lifecycle;
        public final ActivityBackCallback callback;
        /**
         * Guards the list membership so repeated ON_START or ON_STOP events never add or remove
         * the callback twice.
         */
        public boolean added;

        public LifecycleOnBackPressedCancellable(OnBackPressedDispatcher dispatcher, androidx.lifecycle.Lifecycle lifecycle, ActivityBackCallback callback) {
            this.dispatcher = dispatcher;
            this.lifecycle = lifecycle;
            this.callback = callback;
            lifecycle.addObserver(this);
        }

        @Override
        public void onStateChanged(androidx.lifecycle.LifecycleOwner source, androidx.lifecycle.Lifecycle.Event event) {
            if (event == androidx.lifecycle.Lifecycle.Event.ON_START) {
                // After an ON_STOP the flag is false again, so the next ON_START adds the callback
                // back.
                if (!added) {
                    dispatcher.onBackPressedCallbacks.add(callback);
                    added = true;
                    dispatcher.updateEnabledCallbacks();
                }
            } else if (event == androidx.lifecycle.Lifecycle.Event.ON_STOP) {
                removeCallback();
            } else if (event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY) {
                // ON_DESTROY detaches permanently, unlike ON_STOP, which allows a later re-add.
                cancel();
            }
        }

        private void removeCallback() {
            if (added) {
                dispatcher.onBackPressedCallbacks.remove(callback);
                added = false;
                dispatcher.updateEnabledCallbacks();
            }
        }

        @Override
        public void cancel() {
            // The observer is removed first so that no later lifecycle event can add the callback
            // back after cancellation.
            lifecycle.removeObserver(this);
            removeCallback();
        }
    }
}
