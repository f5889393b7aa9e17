/*
 * Handles one of two clicks picked by actionKind. Kind 0 dismisses a dialog and opens a share
 * chooser for either the app package, as a content URI, or a download link. Any other kind opens a
 * config record's address in an external activity. The boolean flag means different things per
 * kind, and firstArg and secondArg are cast to the types each kind expects.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dalbelix.app.ApkShareProvider;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.update.UpdateUi;
import com.dalbelix.app.x86_64.R;

/**
 * Click listener that either shares the app (kind 0) or opens the update
 * download page in a browser (any other kind).
 */
public final class ShareOrUpdateClickListener implements View.OnClickListener {
    public final byte actionKind;
    public final Object firstArg;
    public final Object secondArg;
    /**
     * For kind 0, true shares the APK instead of a link. For other kinds, true leaves the update
     * dialog open after launching.
     */
    public final boolean useApkShare;

    public ShareOrUpdateClickListener(byte actionKind, Object firstArg, Object secondArg, boolean useApkShare) {
        this.actionKind = actionKind;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.useApkShare = useApkShare;
    }

    @Override
    public void onClick(View v) {
        switch (actionKind) {
            case 0: {
                var accessor = (SettingsPanel) firstArg;
                ((ActionDialog) secondArg).dismiss();
                // The app name is added as an extra used by both share forms.
                Intent shareIntent = new Intent(StringDecoder.decode(new byte[]{}, "")).putExtra(StringDecoder.decode(new byte[]{}, ""), ((MainActivity) accessor.activity).getString(R.string.app_name));
                if (useApkShare) {
                    Uri shareUri = ApkShareProvider.buildUri(((MainActivity) accessor.activity));
                    shareIntent.setType(StringDecoder.decode(new byte[]{}, ""))
                            .putExtra(StringDecoder.decode(new byte[]{}, ""), shareUri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setClipData(ClipData.newRawUri(((MainActivity) accessor.activity).getString(R.string.app_name), shareUri));
                } else {
                    // The link comes from the update checker's current config. For example, an
                    // empty label falls back to the share_default_download_url string.
                    String url = ((AppForegroundTracker) accessor.updateChecker).getState().config.label;
                    shareIntent.setType(StringDecoder.decode(new byte[]{}, ""))
                            .putExtra(StringDecoder.decode(new byte[]{}, ""), url.isEmpty() ? ((MainActivity) accessor.activity).getString(R.string.share_default_download_url) : url);
                }
                // The chooser title matches the kind of content being shared.
                int chooserTitle = useApkShare ? R.string.share_apk
                        : R.string.share_download_url;
                // If no app can take the intent, or the launch is refused, a warning is logged and
                // a toast is shown instead of the exception propagating.
                try {
                    ((MainActivity) accessor.activity).startActivity(Intent.createChooser(shareIntent, ((MainActivity) accessor.activity).getString(chooserTitle)));
                } catch (ActivityNotFoundException | SecurityException e) {
                    Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
                    ((MainActivity) accessor.activity).showToast(((MainActivity) accessor.activity).getString(R.string.share_unavailable));
                }
                break;
            }
            default: { // update download handler
                UpdateUi accessor = (UpdateUi) firstArg;
                Context activity = accessor.activity;
                var downloadUrl = (ConfigRecord) secondArg;
                // needsPrompt is set to true before launching, so further clicks do nothing. It is
                // reset to false when the launch fails, so the user can try again.
                if (!accessor.needsPrompt) {
                    try {
                        accessor.needsPrompt = true;
                        activity.startActivity(new Intent(StringDecoder.decode(new byte[]{}, ""), Uri.parse(downloadUrl.label))
                                .addCategory(StringDecoder.decode(new byte[]{}, "")));
                        // The dialog is dismissed only when useApkShare is false.
                        if (!useApkShare) {
                            accessor.dismissDialog();
                        }
                    } catch (ActivityNotFoundException | SecurityException e) {
                        accessor.needsPrompt = false;
                        Toast.makeText(activity, R.string.update_browser_unavailable, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }
}
