/*
 * A dialog fragment that shows setup help for one SettingsDialogType, either as local steps or as
 * an editable question meant for online help. showTutorial creates it with the variant and the
 * starting tab as arguments. onCreateDialog restores the variant, tab, question visibility and
 * edited questions from saved state or those arguments, binds every view, wires the listeners and
 * observes the device check status. updateViews renders this shared state into the views, and
 * buildPromptText supplies the question placed in the editor. Dismissal reports a fragment result
 * through sendResult, and onDestroyView clears the binding so that later updateViews calls do
 * nothing.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dalbelix.app.x86_64.R;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

/**
 * Tutorial dialog for the developer or child variant, showing either local steps or a generated
 * question for online help.
 */
public final class FormState extends DialogFragment {
    // Decoded once when the class loads; the results are not kept.
    static {
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
    }

    /**
     * The variant shown. It is set in onCreateDialog before any view is bound and is written by
     * enum name into saved state, so renaming an enum constant stops saved dialogs from restoring.
     */
    public SettingsDialogType tutorialType;
    /**
     * True when the online help tab is chosen. It decides whether the local or the online content
     * is visible and which label the primary action gets.
     */
    public boolean onlineHelpSelected;
    /**
     * Whether the question editor and its reset button are visible; it also picks the preview
     * button's label.
     */
    public boolean questionVisible;
    /**
     * Questions edited per variant. The presence of a key is enough for buildPromptText to return
     * the stored text instead of generating one, so an entry must be removed, not emptied, to
     * bring back the generated question.
     */
    public final EnumMap<SettingsDialogType, String> savedAnswers = new EnumMap<>(SettingsDialogType.class);
    /**
     * Check results read through SystemUtils.findByKey; it stays an empty list until something
     * assigns it.
     */
    public List checkResults = Collections.emptyList();
    /**
     * Views of the inflated layout; null before onCreateDialog succeeds and after onDestroyView.
     */
    public TutorialDialogViews binding;
    /**
     * True only while updateViews writes a generated prompt into the question field.
     */
    public boolean updatingQuestion;
    /**
     * When true, onDismiss sends no result.
     */
    public boolean dismissing;

    /** Shows the tutorial on Android 12 and later unless state is saved or one is already shown. */
    public static void showTutorial(HostActivity activity, SettingsDialogType type, boolean startOnline) {
        // Requires API 31 or later. Calling show() after the manager has saved state would throw
        // IllegalStateException, and the tag lookup stops a second dialog from being added while
        // one with the same tag exists.
        if (Build.VERSION.SDK_INT >= 31 && !activity.getSupportFragmentManager().isStateSaved()
                && activity.getSupportFragmentManager().findFragmentByTag(StringDecoder.decode(new byte[]{}, "")) == null) {
            FormState dialog = new FormState();
            // The arguments carry the variant by enum name and the starting tab; onCreateDialog
            // reads them back when there is no saved state.
            Bundle args = new Bundle();
            args.putString(StringDecoder.decode(new byte[]{}, ""), type.name());
            args.putBoolean(StringDecoder.decode(new byte[]{}, ""), startOnline);
            dialog.setArguments(args);
            String tag = StringDecoder.decode(new byte[]{}, "");
            // Commits an add transaction for the dialog under its tag.
            dialog.show(activity.getSupportFragmentManager(), tag);
        }
    }

    /** Saves the selected type, tab, question visibility and edited questions. */
    @Override public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The variant is stored by enum name and restored with SettingsDialogType.valueOf.
        outState.putString(StringDecoder.decode(new byte[]{}, ""), tutorialType.name());
        outState.putBoolean(StringDecoder.decode(new byte[]{}, ""), onlineHelpSelected);
        outState.putBoolean(StringDecoder.decode(new byte[]{}, ""), questionVisible);
        // Edited questions go into a nested bundle keyed by each variant's enum name; only
        // variants that have an entry are written.
        Bundle saved = new Bundle();
        for (SettingsDialogType type : savedAnswers.keySet()) saved.putString(type.name(), savedAnswers.get(type));
        outState.putBundle(StringDecoder.decode(new byte[]{}, ""), saved);
    }

    /** Refreshes the device checks, if due, on every resume. */
    @Override public final void onResume() {
        super.onResume();
        // Each resume, including a return from another screen, asks the shared helper, and
        // refreshIfDue decides whether a refresh actually runs.
        DeviceCheckHelper.getInstance(getActivity()).refreshIfDue();
    }

    /** Caps the dialog width to the screen and lets it resize for the keyboard. */
    @Override public final void onStart() {
        super.onStart();
        if (getDialog().getWindow() != null) {
            // The width is the smaller of the screen width and the dimension cap, so a 1080 px
            // screen with a 960 px cap gives 960 px; the height wraps the content.
            int maxWidth = getActivity()
                    .getResources().getDimensionPixelSize(R.dimen.tutorial_dialog_max_width);
            int width = Math.min(getActivity().getResources().getDisplayMetrics().widthPixels, maxWidth);
            getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            // Keep the top instructions visible when the keyboard opens.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /** Clears focus from the question and hides the keyboard. */
    public final void hideKeyboard() {
        // Focus is cleared before hiding so the field does not keep focus afterwards.
        binding.questionPreview.clearFocus();
        // getSystemService can return null, hence the check.
        InputMethodManager inputMethodManager = getActivity().getSystemService(InputMethodManager.class);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(binding.questionPreview.getWindowToken(), 0);
        }
    }

    /** Builds the dialog from the saved state or the arguments. */
    @Override public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // When saved state is present it replaces the arguments entirely, so each value below is
        // read from one bundle or the other, never a mix of both.
        Bundle state = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (state == null) {
            // With neither bundle, the failure is reported and no dialog is returned.
            ErrorReporter.fail(this, " does not have any arguments.", "Fragment ");
            return null;
        }
        // A missing variant name falls back to DEVELOPER, while a name that matches no constant
        // makes valueOf throw IllegalArgumentException. Booleans that are absent read as false.
        tutorialType = SettingsDialogType.valueOf(state.getString(StringDecoder.decode(new byte[]{}, ""),
                SettingsDialogType.DEVELOPER.name()));
        onlineHelpSelected = state.getBoolean(StringDecoder.decode(new byte[]{}, ""));
        questionVisible = state.getBoolean(StringDecoder.decode(new byte[]{}, ""));
        Bundle saved = state.getBundle(StringDecoder.decode(new byte[]{}, ""));
        // Only variants found in the nested bundle are restored, so a variant that was never
        // edited keeps generating its question.
        if (saved != null) for (SettingsDialogType type : SettingsDialogType.values())
            if (saved.containsKey(type.name())) savedAnswers.put(type, saved.getString(type.name(), ""));
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The layout is inflated without a parent and is attached later, as the dialog's content
        // view through the builder.
        View view = (inflater == null ? onGetLayoutInflater(null) : inflater)
                .inflate(R.layout.dialog_environment_tutorial, null, false);
        // Binds the required views; a missing one is reported by its resource name.
        int missingId = R.id.content_scroll;
        // Each lookup sets its counter before trying, so the first absent view is the one named in
        // the exception at the end. The local, online and question groups each use their own
        // counter, and the counter is copied back into missingId when an inner group fails.
        NestedScrollView contentScroll = (NestedScrollView) FeatureFlags.findChildViewById(view, R.id.content_scroll);
        if (contentScroll != null) {
            missingId = R.id.device_summary;
            TextView deviceSummary = (TextView) FeatureFlags.findChildViewById(view, R.id.device_summary);
            if (deviceSummary != null) {
                missingId = R.id.local_content;
                LinearLayout localContent = (LinearLayout) FeatureFlags.findChildViewById(view, R.id.local_content);
                if (localContent != null) {
                    missingId = R.id.local_steps;
                    TextView localSteps = (TextView) FeatureFlags.findChildViewById(view, R.id.local_steps);
                    if (localSteps != null) {
                        missingId = R.id.local_tutorial_tab;
                        // The local tab is not kept in the binding but must exist. From here on
                        // missingId holds R.id.local_tutorial_tab, and the tabs.check call below
                        // relies on that.
                        if ((AppCompatRadioButton) FeatureFlags.findChildViewById(view, R.id.local_tutorial_tab) != null) {
                            int onlineMissingId = R.id.official_summary;
                            TextView officialSummary = (TextView) FeatureFlags.findChildViewById(view, R.id.official_summary);
                            if (officialSummary != null) {
                                onlineMissingId = R.id.official_tutorial;
                                MaterialButton officialTutorial = (MaterialButton) FeatureFlags.findChildViewById(view,
                                        R.id.official_tutorial);
                                if (officialTutorial != null) {
                                    onlineMissingId = R.id.online_content;
                                    LinearLayout onlineContent = (LinearLayout) FeatureFlags.findChildViewById(view,
                                            R.id.online_content);
                                    if (onlineContent != null) {
                                        onlineMissingId = R.id.online_help;
                                        MaterialButton onlineHelp = (MaterialButton) FeatureFlags.findChildViewById(view,
                                                R.id.online_help);
                                        if (onlineHelp != null) {
                                            onlineMissingId = R.id.online_help_tab;
                                            if ((AppCompatRadioButton) FeatureFlags.findChildViewById(view,
                                                    R.id.online_help_tab) != null) {
                                                int questionMissingId = R.id.prerequisite;
                                                TextView prerequisite = (TextView) FeatureFlags.findChildViewById(view,
                                                        R.id.prerequisite);
                                                if (prerequisite != null) {
                                                    questionMissingId = R.id.preview_question;
                                                    MaterialButton previewQuestion = (MaterialButton) FeatureFlags.findChildViewById(view,
                                                            R.id.preview_question);
                                                    if (previewQuestion != null) {
                                                        questionMissingId = R.id.primary_action;
                                                        MaterialButton primaryAction = (MaterialButton) FeatureFlags.findChildViewById(view,
                                                                R.id.primary_action);
                                                        if (primaryAction != null) {
                                                            questionMissingId = R.id.question_input;
                                                            TextInputLayout questionInput = (TextInputLayout) FeatureFlags.findChildViewById(view,
                                                                    R.id.question_input);
                                                            if (questionInput != null) {
                                                                questionMissingId = R.id.question_preview;
                                                                TextInputEditText questionPreview = (TextInputEditText) FeatureFlags.findChildViewById(view,
                                                                        R.id.question_preview);
                                                                if (questionPreview != null) {
                                                                    questionMissingId = R.id.reset_question;
                                                                    MaterialButton resetQuestion = (MaterialButton) FeatureFlags.findChildViewById(view,
                                                                            R.id.reset_question);
                                                                    if (resetQuestion != null) {
                                                                        questionMissingId = R.id.tabs;
                                                                        RadioGroup tabs = (RadioGroup) FeatureFlags.findChildViewById(view,
                                                                                R.id.tabs);
                                                                        if (tabs != null) {
                                                                            questionMissingId = R.id.view_prerequisite;
                                                                            MaterialButton viewPrerequisite = (MaterialButton) FeatureFlags.findChildViewById(view,
                                                                                    R.id.view_prerequisite);
                                                                            if (viewPrerequisite != null) {
                                                                                // Binding happens only once every view has been
                                                                                // found.
                                                                                binding = new TutorialDialogViews((LinearLayout) view,
                                                                                        contentScroll, deviceSummary, localContent, localSteps,
                                                                                        officialSummary, officialTutorial, onlineContent,
                                                                                        onlineHelp, prerequisite, previewQuestion,
                                                                                        primaryAction, questionInput, questionPreview,
                                                                                        resetQuestion, tabs, viewPrerequisite);
                                                                                // missingId still holds R.id.local_tutorial_tab
                                                                                // here, so the local tab is checked unless the
                                                                                // online tab was selected. Checking before the
                                                                                // listener is set means this initial check does not
                                                                                // reach HelpTabCheckListener.
                                                                                tabs.check(onlineHelpSelected ? R.id.online_help_tab
                                                                                        : missingId);
                                                                                binding.tabs.setOnCheckedChangeListener(new HelpTabCheckListener(this));
                                                                                // Each button gets its own TutorialClickHandler
                                                                                // built with a distinct byte code from 0 to 5, and
                                                                                // the question field gets a TextChangeListener with
                                                                                // code 1.
                                                                                binding.onlineHelp.setOnClickListener(new TutorialClickHandler(this, (byte) 0));
                                                                                binding.viewPrerequisite.setOnClickListener(new TutorialClickHandler(this, (byte) 1));
                                                                                binding.previewQuestion.setOnClickListener(new TutorialClickHandler(this, (byte) 2));
                                                                                binding.questionPreview.addTextChangedListener(new TextChangeListener(this, (byte) 1));
                                                                                binding.resetQuestion.setOnClickListener(new TutorialClickHandler(this, (byte) 3));
                                                                                binding.primaryAction.setOnClickListener(new TutorialClickHandler(this, (byte) 4));
                                                                                binding.officialTutorial.setOnClickListener(new TutorialClickHandler(this, (byte) 5));
                                                                                // The fragment itself, not its view, is the
                                                                                // lifecycle owner, so delivery can continue after
                                                                                // onDestroyView has cleared the binding and stops
                                                                                // only when the fragment is destroyed.
                                                                                DeviceCheckHelper.getInstance(getActivity()).statusItems.observe(
                                                                                        this, new DispatchTask(this, (byte) 2));
                                                                                // This first render comes from the restored state.
                                                                                // getDialog() is still null at this point, so the
                                                                                // title is set on the builder instead.
                                                                                updateViews();
                                                                                AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
                                                                                builder.setTitle(tutorialType.titleRes);
                                                                                builder.params.view = binding.root;
                                                                                // The close button is given no listener of its own.
                                                                                builder.setPositiveButton(R.string.tutorial_close, null);
                                                                                return builder.create();
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // Reached when a view in the question group is
                                                // missing; the question counter names it.
                                                missingId = questionMissingId;
                                            } else {
                                                // This branch and the four below copy the online
                                                // group's counter, which names the first view of
                                                // that group that was not found.
                                                missingId = onlineMissingId;
                                            }
                                        } else {
                                            missingId = onlineMissingId;
                                        }
                                    } else {
                                        missingId = onlineMissingId;
                                    }
                                } else {
                                    missingId = onlineMissingId;
                                }
                            } else {
                                missingId = onlineMissingId;
                            }
                        }
                    }
                }
            }
        }
        // This is also reached with missingId unchanged when a local view is missing. The
        // exception message ends with that view's full resource name.
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException(StringDecoder.decode(new byte[]{}, "").concat(resourceName));
    }

    /** Renders the selected variant, tab and check states into the views. */
    public final void updateViews() {
        // When called before a binding exists or after onDestroyView, it does nothing.
        if (binding == null) return;
        // getDialog() is null during the first call from onCreateDialog, so the title is skipped
        // then.
        if (getDialog() != null) getDialog().setTitle(tutorialType.titleRes);
        binding.localContent.setVisibility(onlineHelpSelected ? View.GONE : View.VISIBLE);
        binding.onlineContent.setVisibility(onlineHelpSelected ? View.VISIBLE : View.GONE);
        // baseState is the DEVELOPER check result, which serves as the prerequisite for the CHILD
        // variant.
        CheckState baseState = SystemUtils.findByKey(checkResults, SettingsDialogType.DEVELOPER);
        boolean child = tutorialType == SettingsDialogType.CHILD;
        // The prerequisite notice and its button show only for CHILD, and only while the DEVELOPER
        // check is not READY.
        boolean showPrereq = child && baseState != CheckState.READY;
        binding.prerequisite.setVisibility(showPrereq ? View.VISIBLE : View.GONE);
        binding.viewPrerequisite.setVisibility(showPrereq ? View.VISIBLE : View.GONE);
        CheckState state = SystemUtils.findByKey(checkResults, tutorialType);
        // The current variant's own state is checked first: READY gives the complete message.
        // Otherwise an UNKNOWN DEVELOPER state gives the unknown message and any other state gives
        // the off message; for example, CHILD not READY with DEVELOPER OFF shows the off message.
        binding.prerequisite.setText(state == CheckState.READY
                ? R.string.tutorial_prerequisite_complete
                : baseState == CheckState.UNKNOWN
                ? R.string.tutorial_prerequisite_unknown
                : R.string.tutorial_prerequisite_off);
        LinkInfo info = ReportWriter.findLink(tutorialType);
        // CHILD always uses its own steps. DEVELOPER uses the link's steps when
        // ReportWriter.findLink returns one, and the default developer steps otherwise.
        binding.localSteps.setText(child
                ? R.string.tutorial_steps_child
                : info == null ? R.string.tutorial_steps_developer : info.stepsRes);
        // The first match wins. The online tab always shows the online label; CHILD with DEVELOPER
        // OFF asks to enable first; DEVELOPER that is not READY shows device info; everything else
        // shows developer options. For example, CHILD with DEVELOPER UNKNOWN falls through to
        // developer options.
        binding.primaryAction.setText(onlineHelpSelected ? R.string.tutorial_gemini
                : child && baseState == CheckState.OFF ? R.string.tutorial_enable_first
                : !child && baseState != CheckState.READY ? R.string.open_device_info
                : R.string.open_developer_options);
        binding.deviceSummary.setText(getActivity().getResources().getString(R.string.tutorial_device_summary,
            SystemUtils.getDeviceName(), Build.VERSION.RELEASE));
        // Without link info, the official button is hidden and the summary shows the missing
        // message.
        binding.officialTutorial.setVisibility(info == null ? View.GONE : View.VISIBLE);
        binding.officialSummary.setText(info == null
                ? getActivity().getResources().getString(R.string.tutorial_official_missing)
                : getActivity().getResources().getString(info.summaryRes));
        binding.previewQuestion.setText(questionVisible ? R.string.tutorial_hide_question : R.string.tutorial_preview_question);
        binding.questionInput.setVisibility(questionVisible ? View.VISIBLE : View.GONE);
        binding.resetQuestion.setVisibility(questionVisible ? View.VISIBLE : View.GONE);
        String prompt = buildPromptText();
        // Rewriting is skipped when the text is already equal, so a refresh does not reset the
        // user's cursor and selection.
        if (!TextUtils.equals(binding.questionPreview.getText(), prompt)) {
            // TextWatcher callbacks run synchronously inside setText, so they see updatingQuestion
            // as true for this write only.
            updatingQuestion = true;
            binding.questionPreview.setText(prompt);
            updatingQuestion = false;
        }
    }

    /** Returns the edited question, or builds one from the device, locale, topic and check states. */
    public final String buildPromptText() {
        // An edited question for the current variant is returned exactly as stored, even when it
        // is empty, and none of the device or check details below are read.
        if (savedAnswers.containsKey(tutorialType)) return savedAnswers.get(tutorialType);
        // Resolve the prompt in the system locale.
        Context context = getActivity();
        Locale locale = SystemUtils.getSystemLocale(context);
        // Only the locale list of a copied configuration is replaced. The app's own resources keep
        // their configuration while these strings resolve in the system locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(locale));
        Context localized = context.createConfigurationContext(configuration);
        String topic = localized.getString(tutorialType == SettingsDialogType.CHILD
                ? R.string.tutorial_prompt_child_topic
                : R.string.tutorial_prompt_developer_topic);
        // Ordinals map to status strings: 0 gives complete, 1 or 2 incomplete, 4 unsupported, and
        // any other value unknown. Reordering the CheckState constants therefore changes these
        // messages.
        int baseOrdinal = SystemUtils.findByKey(checkResults,
                SettingsDialogType.DEVELOPER).ordinal();
        String prerequisite = localized.getString(baseOrdinal != 0
                ? baseOrdinal != 1 && baseOrdinal != 2
                ? baseOrdinal != 4 ? R.string.check_state_unknown : R.string.check_state_unsupported
                : R.string.tutorial_status_incomplete : R.string.tutorial_status_complete);
        String status;
        if (tutorialType == SettingsDialogType.CHILD) {
            int stateOrdinal = SystemUtils.findByKey(checkResults, tutorialType).ordinal();
            // The same ordinal mapping as above, applied to the CHILD result itself.
            status = localized.getString(stateOrdinal != 0
                    ? stateOrdinal != 1 && stateOrdinal != 2
                    ? stateOrdinal != 4 ? R.string.check_state_unknown : R.string.check_state_unsupported
                    : R.string.tutorial_status_incomplete : R.string.tutorial_status_complete);
        } else {
            // For DEVELOPER, its own status reads as not requested, and only the prerequisite part
            // carries its check.
            status = localized.getString(R.string.tutorial_status_not_requested);
        }
        String statusSummary = localized.getString(R.string.tutorial_prompt_status, prerequisite, status);
        // The locale appears twice: as its name in its own language, such as "Deutsch
        // (Deutschland)", and as its tag, such as "de-DE". The seven arguments must match the
        // placeholders of tutorial_prompt in order.
        return localized.getString(R.string.tutorial_prompt,
                SystemUtils.getDeviceName(), Build.VERSION.RELEASE, Build.DISPLAY,
                locale.getDisplayName(locale), locale.toLanguageTag(), topic, statusSummary);
    }

    /** Sets the fragment result with the launch flag; the dialog must have arguments. */
    public final void sendResult(boolean launchedTarget) {
        // The result holds a boolean copied from the arguments alongside launchedTarget.
        Bundle result = new Bundle();
        String argumentKey = StringDecoder.decode(new byte[]{}, "");
        Bundle arguments = getArguments();
        if (arguments != null) {
            result.putBoolean(argumentKey, arguments.getBoolean(StringDecoder.decode(new byte[]{}, "")));
            result.putBoolean(StringDecoder.decode(new byte[]{}, ""), launchedTarget);
            String requestKey = StringDecoder.decode(new byte[]{}, "");
            // Deliver now to a started listener, otherwise keep the result until one is set.
            getParentFragmentManager().setFragmentResult(requestKey, result);
            // The log line uses the FragmentManager tag and is written only when that tag is
            // loggable at VERBOSE.
            if (Log.isLoggable("FragmentManager", Log.VERBOSE)) {
                Log.v("FragmentManager", "Setting fragment result with key " + requestKey + " and result " + result);
            }
            return;
        }
        // Without arguments, the failure is reported and no result is set.
        ErrorReporter.fail(this, " does not have any arguments.", "Fragment ");
    }

    /** Drops the view binding together with the view. */
    @Override public final void onDestroyView() {
        super.onDestroyView();
        // Clearing the binding makes updateViews a no-op and releases the views.
        binding = null;
    }

    /** Reports false on dismissal unless already dismissing or the activity is changing configuration. */
    @Override public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // No result is sent when dismissing is true, or while the activity is being recreated for
        // a configuration change, because the dialog is restored afterwards. Otherwise the
        // listener receives false as launchedTarget.
        if (!dismissing) {
            // getActivity() is checked first so that requireActivity cannot throw here.
            if (getActivity() != null
                    && !requireActivity().isChangingConfigurations()) {
                sendResult(false);
            }
        }
    }
}
