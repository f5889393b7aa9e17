/*
 * Holds the privacy page's root view as a Page. It either wraps a given view or inflates the
 * privacy layout for the main activity, wiring the toolbar's back navigation and hiding the
 * updates section unless the app's package matches the tracked one.
 */
package unnamed;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.appbar.MaterialToolbar;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

public class PrivacyView implements Page {
    public final View rootView;

    public PrivacyView(View view) {
        this.rootView = view;
    }

    @Override // unnamed.Page
    public View getView() {
        return this.rootView;
    }

    public void hideKeyboard() {
        View view = this.rootView;
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public PrivacyView(MainActivity mainActivity) {
        // Inflated with attachToRoot false, so the container only supplies layout params and the
        // caller decides when to add the view.
        View inflate = mainActivity.getLayoutInflater().inflate(R.layout.fragment_privacy, mainActivity.navHostContainer, false);
        this.rootView = inflate;
        ((MaterialToolbar) inflate.findViewById(R.id.toolbar)).setNavigationOnClickListener(new NavigationClickListener(mainActivity, (byte) 5));
        // Set to GONE when the package names differ, so the section takes no space.
        this.rootView.findViewById(R.id.privacy_updates).setVisibility(!AppForegroundTracker.appPackage.equals(mainActivity.getPackageName()) ? View.GONE : View.VISIBLE);
    }
}
