/*
 * Makes a Dialog act as its own LifecycleOwner, SavedStateRegistryOwner and back-press dispatcher
 * owner, so views and components inside it can use androidx lifecycle, saved state and back
 * handling. Each content-setting call first tags the decor view with this dialog as all three
 * owners. onCreate restores saved state and reaches CREATED, onStart reaches RESUMED, and onStop
 * reaches DESTROYED and drops the registry so a later showing starts with a new one. Back presses
 * go through the dispatcher, which from API 33 is tied to the platform's back-invoked dispatcher.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryController;
import androidx.savedstate.SavedStateRegistryOwner;

import com.dalbelix.app.x86_64.R;

public class LifecycleDialog extends Dialog implements LifecycleOwner, SavedStateRegistryOwner {
    public final OnBackPressedDispatcher onBackPressedDispatcher;
    /**
     * Created lazily by getLifecycle and the lifecycle callbacks and set to null in onStop, so a
     * registry fetched before a stop is not the one used afterwards.
     */
    public LifecycleRegistry lifecycleRegistry;
    public final SavedStateRegistryController savedStateController = SavedStateRegistryController.create(this);

    public LifecycleDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.onBackPressedDispatcher =
                new OnBackPressedDispatcher(new TaskDispatcher(this, (byte) 5));
    }

    // Runs Dialog's own back handling on the given dialog.
    public static final void callSuperOnBackPressed(LifecycleDialog dialog) {
        dialog.superOnBackPressed();
    }

    @Override
    public final LifecycleRegistry getLifecycle() {
        LifecycleRegistry registry = this.lifecycleRegistry;
        if (registry == null) {
            registry = new LifecycleRegistry(this);
            this.lifecycleRegistry = registry;
        }
        return registry;
    }

    @Override // androidx.savedstate.SavedStateRegistryOwner
    public final SavedStateRegistry getSavedStateRegistry() {
        return this.savedStateController.getSavedStateRegistry();
    }

    // Registers this dialog as lifecycle, back-dispatcher and saved-state owner on the decor view.
    public final void setDecorViewOwnerTags() {
        Window window = getWindow();
        // Each getClass call only forces a NullPointerException if the window or decor view is
        // null.
        window.getClass();
        View decorview = window.getDecorView();
        decorview.getClass();
        decorview.setTag(R.id.view_tree_lifecycle_owner, this);

        Window window2 = getWindow();
        window2.getClass();
        View decorview2 = window2.getDecorView();
        decorview2.getClass();
        decorview2.setTag(R.id.view_tree_on_back_pressed_dispatcher_owner, this);

        Window window3 = getWindow();
        window3.getClass();
        View decorview3 = window3.getDecorView();
        decorview3.getClass();
        decorview3.setTag(R.id.view_tree_saved_state_registry_owner, this);
    }

    @Override // android.app.Dialog, android.view.Window.Callback
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        view.getClass();
        // Tags are set before content is added, so views attached by the super call can already
        // find the owners by walking up to the decor view.
        setDecorViewOwnerTags();
        super.addContentView(view, layoutParams);
    }

    @Override // android.app.Dialog
    public final void onBackPressed() {
        this.onBackPressedDispatcher.onBackPressed();
    }

    @Override // android.app.Dialog
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT >= 33) {
            // Hook the back dispatcher up to the platform's back-invoked dispatcher.
            OnBackInvokedDispatcher onBackInvokedDispatcher = getOnBackInvokedDispatcher();
            onBackInvokedDispatcher.getClass();
            OnBackPressedDispatcher onBackPressedDispatcher =
                    this.onBackPressedDispatcher;
            onBackPressedDispatcher.getClass();
            onBackPressedDispatcher.onBackInvokedDispatcher = onBackInvokedDispatcher;
            // Registers or removes the platform callback according to whether any dispatcher
            // callback is enabled at this moment.
            onBackPressedDispatcher.updateBackInvokedCallback(onBackPressedDispatcher.hasEnabledCallbacks);
        }
        // Restoring before ON_CREATE lets components read restored state as soon as they observe
        // the create event.
        this.savedStateController.performRestore(bundle);

        LifecycleRegistry registry = this.lifecycleRegistry;
        if (registry == null) {
            registry = new LifecycleRegistry(this);
            this.lifecycleRegistry = registry;
        }
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override // android.app.Dialog
    public final Bundle onSaveInstanceState() {
        Bundle superObject = super.onSaveInstanceState();
        superObject.getClass();
        // Saved-state providers write into the bundle the dialog returns, and performRestore reads
        // it back in onCreate.
        this.savedStateController.performSave(superObject);
        return superObject;
    }

    @Override // android.app.Dialog
    public final void onStart() {
        super.onStart();
        LifecycleRegistry registry = this.lifecycleRegistry;
        if (registry == null) {
            registry = new LifecycleRegistry(this);
            this.lifecycleRegistry = registry;
        }
        // Goes straight to RESUMED; LifecycleRegistry also dispatches the skipped ON_START event
        // to observers on the way.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override // android.app.Dialog
    public void onStop() {
        LifecycleRegistry registry = this.lifecycleRegistry;
        if (registry == null) {
            registry = new LifecycleRegistry(this);
            this.lifecycleRegistry = registry;
        }
        // Destroyed before super.onStop, and the field is cleared so the next onCreate or
        // getLifecycle builds a fresh registry instead of reusing a destroyed one.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        this.lifecycleRegistry = null;
        super.onStop();
    }

    @Override // android.app.Dialog, android.view.Window.Callback
    public void setContentView(View view) {
        view.getClass();
        setDecorViewOwnerTags();
        super.setContentView(view);
    }

    @Override // android.app.Dialog, android.view.Window.Callback
    public void setContentView(int i) {
        setDecorViewOwnerTags();
        super.setContentView(i);
    }

    @Override // android.app.Dialog
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        view.getClass();
        setDecorViewOwnerTags();
        super.setContentView(view, layoutParams);
    }

    /**
     * Needed because onBackPressed is overridden here; calling super from this method is the way
     * to reach the platform's own back behaviour.
     */
    private void superOnBackPressed() {
        super.onBackPressed();
    }
}
