/*
 * Handles clicks on a tutorial form; the action byte fixed at construction picks the behaviour,
 * and every branch works on the shared FormState. Action 0 switches to the online help tab and 1
 * resets to the local DEVELOPER tutorial. Action 2 shows or hides the question input, and 3 drops
 * the saved answer for the current tutorial type. Action 4 either copies a built prompt to the
 * clipboard and opens a page, or launches a settings intent and closes the dialog. Any other value
 * opens the link for the current type; for the online help link, a language query parameter and a
 * fragment are added first. Most branches end with updateViews, so the form redraws from the flags
 * they just changed.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dalbelix.app.x86_64.R;

import java.util.Locale;

public final class TutorialClickHandler implements View.OnClickListener {

    /**
     * Values 0 to 4 have their own cases, and every other byte value goes to the default
     * link-opening branch.
     */
    public final byte action;
    public final FormState tutorial;

    public TutorialClickHandler(FormState tutorial, byte action) {
        this.action = action;
        this.tutorial = tutorial;
    }

    @Override
    public final void onClick(View view) {
        byte action = this.action;
        FormState tutorial = this.tutorial;
        switch (action) {
            case 0:
                // This branch only checks the online help tab and sets no FormState field itself.
                tutorial.binding.tabs.check(R.id.online_help_tab);
                break;
            case 1:
                // The type and both flags are set before updateViews so the redraw sees the new
                // state. The scroll comes after the redraw, so the new content starts at the top.
                tutorial.tutorialType = SettingsDialogType.DEVELOPER;
                tutorial.questionVisible = false;
                tutorial.onlineHelpSelected = false;
                tutorial.binding.tabs.check(R.id.local_tutorial_tab);
                tutorial.updateViews();
                tutorial.binding.contentScroll.scrollTo(0, 0);
                break;
            case 2:
                // visible holds the old value. The keyboard is hidden only when an open question
                // is being closed.
                boolean visible = tutorial.questionVisible;
                tutorial.questionVisible = !visible;
                if (visible) {
                    tutorial.hideKeyboard();
                }
                tutorial.updateViews();
                // Only when the input has just been shown, action 10 is posted to the input view.
                // It therefore runs after the current click handling and the redraw from
                // updateViews.
                if (tutorial.questionVisible) {
                    tutorial.binding.questionInput.post(new TaskDispatcher(tutorial, (byte) 10));
                    break;
                }
                break;
            case 3:
                // The answer saved under the current tutorialType is removed, and the error is
                // cleared too, so an earlier empty-prompt error does not stay on the emptied
                // field.
                tutorial.savedAnswers.remove(tutorial.tutorialType);
                tutorial.binding.questionInput.setError(null);
                tutorial.updateViews();
                break;
            case 4:
                // Action 4 has two modes. With online help selected, it copies the prompt and
                // opens a page; otherwise, it works from the DEVELOPER check result.
                if (tutorial.onlineHelpSelected) {
                    String promptText = tutorial.buildPromptText();
                    // A whitespace-only prompt counts as empty: for example, "  " trims to "". The
                    // question is then forced open with an error, focus goes to the preview, and
                    // nothing is copied.
                    if (promptText.trim().isEmpty()) {
                        tutorial.questionVisible = true;
                        tutorial.updateViews();
                        tutorial.binding.questionInput.setError(tutorial.requireContext().getResources().getString(R.string.tutorial_prompt_empty));
                        tutorial.binding.questionPreview.requestFocus();
                        tutorial.binding.questionInput.post(new TaskDispatcher(tutorial, (byte) 10));
                        break;
                    } else {
                        tutorial.hideKeyboard();
                        // The hosting activity must be a HostActivity, otherwise this cast throws.
                        HostActivity requireActivity = ((HostActivity) tutorial.requireActivity());
                        ClipboardManager clipboard = requireActivity.getSystemService(ClipboardManager.class);
                        // With no clipboard service there is nothing to copy into, so only the
                        // failure toast is shown.
                        if (clipboard == null) {
                            Toast.makeText(requireActivity, R.string.tutorial_copy_failed, Toast.LENGTH_LONG).show();
                        } else {
                            // If setting the clip throws, the error is logged, the failure toast
                            // is shown, and the method returns before any page is opened.
                            try {
                                clipboard.setPrimaryClip(ClipData.newPlainText(requireActivity.getString(R.string.tutorial_prompt_label), promptText));
                            } catch (RuntimeException e) {
                                Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
                                Toast.makeText(requireActivity, R.string.tutorial_copy_failed, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The copy has succeeded at this point, and the result of
                            // launchCustomTab only decides which toast is shown: copied, or copied
                            // but not opened.
                            Toast.makeText(requireActivity, SystemUtils.launchCustomTab(requireActivity, Uri.parse(StringDecoder.decode(new byte[]{}, ""))) ? R.string.tutorial_prompt_copied : R.string.tutorial_prompt_copied_open_failed, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                } else {
                    // Outside online help, the check result stored under DEVELOPER decides the
                    // action, even when the current type is CHILD.
                    CheckState currentTool = SystemUtils.findByKey(tutorial.checkResults, SettingsDialogType.DEVELOPER);
                    // CHILD with a READY developer check goes to the else branch, which moves to
                    // the local DEVELOPER tutorial. Every other combination launches an intent:
                    // the extras intent for CHILD, or otherwise an action string chosen by whether
                    // the check is OFF.
                    if (tutorial.tutorialType != SettingsDialogType.CHILD || currentTool != CheckState.READY) {
                        Intent createIntent = tutorial.tutorialType == SettingsDialogType.CHILD ? DeviceCheckHelper.createExtrasIntent() : new Intent(currentTool == CheckState.OFF ? StringDecoder.decode(new byte[]{}, "") : StringDecoder.decode(new byte[]{}, ""));
                        DeviceCheckHelper.getInstance(tutorial.requireContext());
                        // Only a successful launch marks the form as dismissing, sends a true
                        // result and closes the dialog. A false return leaves the dialog open with
                        // no state changed.
                        if (DeviceCheckHelper.launchIntentOrShowError(((HostActivity) tutorial.requireActivity()), createIntent)) {
                            tutorial.dismissing = true;
                            tutorial.sendResult(true);
                            tutorial.dismiss();
                            break;
                        }
                    } else {
                        // Same reset as action 1: the type and flags are set before the redraw,
                        // and the scroll to the top comes after it.
                        tutorial.tutorialType = SettingsDialogType.DEVELOPER;
                        tutorial.questionVisible = false;
                        tutorial.onlineHelpSelected = false;
                        tutorial.binding.tabs.check(R.id.local_tutorial_tab);
                        tutorial.updateViews();
                        tutorial.binding.contentScroll.scrollTo(0, 0);
                        break;
                    }
                }
                break;
            default:
                // A type with no link makes this click do nothing.
                LinkInfo info = ReportWriter.findLink(tutorial.tutorialType);
                if (info != null) {
                    String url = info.url;
                    HostActivity requireActivity3 = ((HostActivity) tutorial.requireActivity());
                    Locale locale = SystemUtils.getSystemLocale(tutorial.requireContext());
                    Uri uri = Uri.parse(url);
                    // The link is matched to ONLINE_HELP by URL string, so only that page gets the
                    // language parameter and fragment; every other link opens unchanged.
                    if (url.equals(LinkInfo.ONLINE_HELP.url)) {
                        Uri.Builder builder = uri.buildUpon();
                        String languageKey = StringDecoder.decode(new byte[]{}, "");
                        String languageParam;
                        // Map the locale's language to the help page's language parameter
                        resolved: {
                            // One language is handled on its own, and its script and country then
                            // choose between two parameter values.
                            if (StringDecoder.decode(new byte[]{}, "").equals(locale.getLanguage())) {
                                languageParam = !StringDecoder.decode(new byte[]{}, "").equals(locale.getScript())
                                        && !StringDecoder.decode(new byte[]{}, "").equals(locale.getCountry())
                                        && !StringDecoder.decode(new byte[]{}, "").equals(locale.getCountry())
                                        ? StringDecoder.decode(new byte[]{}, "")
                                        : StringDecoder.decode(new byte[]{}, "");
                            } else {
                                String language = locale.getLanguage();
                                // This is a switch on the string's hash followed by an equals
                                // check. A listed language usually passes its own code through,
                                // and two cases map to a fixed value instead.
                                switch (language.hashCode()) {
                                    case 3121:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    case 3148:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    case 3201:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    case 3246:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = StringDecoder.decode(new byte[]{}, "");
                                            break resolved;
                                        }
                                        break;
                                    case 3259:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    case 3276:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    case 3325:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    case 3329:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    case 3355:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    case 3371:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    case 3383:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    case 3428:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    case 3580:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    case 3588:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = StringDecoder.decode(new byte[]{}, "");
                                            break resolved;
                                        }
                                        break;
                                    case 3651:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    case 3700:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    case 3710:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    case 3763:
                                        if (language.equals(StringDecoder.decode(new byte[]{}, ""))) {
                                            languageParam = locale.getLanguage();
                                            break resolved;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // This is reached both for unlisted languages and when a hash
                                // matches but equals fails, because that inner break leaves only
                                // the switch and not the labelled block.
                                languageParam = StringDecoder.decode(new byte[]{}, "");
                            }
                        }
                        // appendQueryParameter adds to any existing query of the link, and
                        // fragment() replaces any fragment already on it.
                        uri = builder.appendQueryParameter(languageKey, languageParam).fragment(StringDecoder.decode(new byte[]{}, "")).build();
                    }
                    // Whether or not a parameter was added, a failed launch shows the open-failed
                    // toast.
                    if (!SystemUtils.launchCustomTab(requireActivity3, uri)) {
                        Toast.makeText(tutorial.requireContext(), R.string.tutorial_open_failed, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                break;
        }
    }
}
