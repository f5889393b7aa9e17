/*
 * Holds direct references to every view of the dialog. All are final and set once in the
 * constructor, so handlers never need to look them up again.
 */
package unnamed;

import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** The views of the environment tutorial dialog (dialog_environment_tutorial). */
public final class TutorialDialogViews {
    public final LinearLayout root;
    public final NestedScrollView contentScroll;
    public final TextView deviceSummary;
    public final LinearLayout localContent;
    public final TextView localSteps;
    public final TextView officialSummary;
    public final MaterialButton officialTutorial;
    public final LinearLayout onlineContent;
    public final MaterialButton onlineHelp;
    public final TextView prerequisite;
    public final MaterialButton previewQuestion;
    public final MaterialButton primaryAction;
    public final TextInputLayout questionInput;
    public final TextInputEditText questionPreview;
    public final MaterialButton resetQuestion;
    public final RadioGroup tabs;
    public final MaterialButton viewPrerequisite;

    /**
     * After root, the arguments follow the alphabetical order of the field names, not the layout
     * order. Callers must keep this order: the parameters include several TextViews, LinearLayouts
     * and MaterialButtons, and swapping two of the same type compiles without complaint.
     */
    public TutorialDialogViews(LinearLayout root, NestedScrollView contentScroll, TextView deviceSummary,
            LinearLayout localContent, TextView localSteps, TextView officialSummary, MaterialButton officialTutorial,
            LinearLayout onlineContent, MaterialButton onlineHelp, TextView prerequisite, MaterialButton previewQuestion,
            MaterialButton primaryAction, TextInputLayout questionInput, TextInputEditText questionPreview,
            MaterialButton resetQuestion, RadioGroup tabs, MaterialButton viewPrerequisite) {
        this.root = root;
        this.contentScroll = contentScroll;
        this.deviceSummary = deviceSummary;
        this.localContent = localContent;
        this.localSteps = localSteps;
        this.officialSummary = officialSummary;
        this.officialTutorial = officialTutorial;
        this.onlineContent = onlineContent;
        this.onlineHelp = onlineHelp;
        this.prerequisite = prerequisite;
        this.previewQuestion = previewQuestion;
        this.primaryAction = primaryAction;
        this.questionInput = questionInput;
        this.questionPreview = questionPreview;
        this.resetQuestion = resetQuestion;
        this.tabs = tabs;
        this.viewPrerequisite = viewPrerequisite;
    }
}
