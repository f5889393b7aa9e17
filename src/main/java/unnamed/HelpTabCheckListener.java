/*
 * Reacts to a tab change by hiding the keyboard, recording whether the online-help tab is checked,
 * refreshing the form's views and scrolling its content back to the top.
 */
package unnamed;

import android.widget.RadioGroup;

import com.dalbelix.app.x86_64.R;

public final class HelpTabCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final FormState form;

    public HelpTabCheckListener(FormState form) {
        this.form = form;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        FormState form = this.form;
        form.hideKeyboard();
        form.onlineHelpSelected = (checkedId == R.id.online_help_tab);
        form.updateViews();
        form.binding.contentScroll.scrollTo(0, 0);
    }
}
