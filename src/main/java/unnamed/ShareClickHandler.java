/*
 * Routes the shared-files screen's button clicks to a SharedFilesPresenter, with the action chosen
 * by the mode byte. The actions are opening the current folder in an external document manager,
 * toggling selection mode, refreshing, going up a level, showing transfer failures, selecting or
 * clearing all entries, and asking to delete the selection. The selection lives in the
 * LinkedHashMap held by the presenter's browseState. Actions that change it call
 * notifyAdapterChanged so the list redraws.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class ShareClickHandler implements View.OnClickListener {
    public final byte mode;
    public final SharedFilesPresenter owner;

    public ShareClickHandler(SharedFilesPresenter sharedFilesPresenter, byte b) {
        this.mode = b;
        this.owner = sharedFilesPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        byte b = this.mode;
        int i = 0;
        SharedFilesPresenter sharedFilesPresenter = this.owner;
        switch (b) {
            case 0:
                SharedFileRecord documentIdResolver = sharedFilesPresenter.sessionState;
                MainActivity mainActivity = sharedFilesPresenter.activity;
                try {
                    // The tree URI covers the shared root, and the document URI names the folder
                    // currently browsed inside that tree.
                    Uri buildTreeDocumentUri = DocumentsContract.buildTreeDocumentUri(DocumentsHelper.rootId(mainActivity), documentIdResolver.toDocumentId(""));
                    Uri buildDocumentUriUsingTree = DocumentsContract.buildDocumentUriUsingTree(buildTreeDocumentUri, documentIdResolver.toDocumentId((String) sharedFilesPresenter.browseState.registration));
                    // Read, write and prefix grants let the receiving app reach documents below
                    // the granted URI, not just this one.
                    Intent flags = new Intent(StringDecoder.decode(new byte[]{}, "")).setDataAndType(buildDocumentUriUsingTree, StringDecoder.decode(new byte[]{}, "")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    // The clip data carries the tree URI, so the grant flags also apply to the
                    // whole tree.
                    flags.setClipData(ClipData.newRawUri(mainActivity.getString(R.string.shared_folder_label), buildTreeDocumentUri));
                    ComponentName resolveActivity = sharedFilesPresenter.resolveActivity(flags);
                    try {
                        // The component the presenter resolved is tried first; if none was found,
                        // the plain intent is started directly.
                        mainActivity.startActivity(resolveActivity == null ? flags : new Intent(flags).setComponent(resolveActivity));
                        return;
                    } catch (ActivityNotFoundException | SecurityException e) {
                        // Without a resolved component there is no fallback, so the error goes to
                        // the outer handler.
                        if (resolveActivity == null) {
                            throw e;
                        }
                        // Fall back to the chooser-free intent without the resolved component
                        mainActivity.startActivity(flags);
                        return;
                    }
                } catch (ActivityNotFoundException | SecurityException unused) {
                    mainActivity.showToast(mainActivity.getString(R.string.shared_no_manager));
                    return;
                }
            case 1:
                ServiceStarter serviceStarter = sharedFilesPresenter.browseState;
                // Flipping selection mode always drops the current selection.
                serviceStarter.wasEnabled = !serviceStarter.wasEnabled;
                ((LinkedHashMap) serviceStarter.readyCallback).clear();
                sharedFilesPresenter.notifyAdapterChanged();
                return;
            case 2:
                sharedFilesPresenter.refreshTitleAndState();
                return;
            case 3:
                sharedFilesPresenter.navigateUp();
                return;
            case 4:
                Context context = sharedFilesPresenter.activity;
                ItemResult itemResult = sharedFilesPresenter.transferState;
                // The dialog appears only when the last transfer recorded at least one failure.
                if (itemResult != null && !itemResult.failures.isEmpty()) {
                    List list = itemResult.failures;
                    RecyclerView recyclerView = new RecyclerView(context);
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                    // Padding is 20 dp converted to pixels. At density 2.75 that is round(55.0) =
                    // 55 px, used on the sides and bottom and also passed to the adapter.
                    int round = Math.round(20.0f * context.getResources().getDisplayMetrics().density);
                    recyclerView.setPadding(round, 0, round, round);
                    recyclerView.setAdapter(new DetailsAdapter(sharedFilesPresenter, list, round));
                    ViewGroup frameLayout = new FrameLayout(context);
                    // The list is capped at half the screen height, for example 1000 px on a 2000
                    // px display.
                    frameLayout.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (context.getResources().getDisplayMetrics().heightPixels * 0.5f)));
                    AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context);
                    ItemResult itemResult2 = sharedFilesPresenter.transferState;
                    // Delete failures take priority for the title, then save failures, and
                    // otherwise the generic title is used.
                    if (itemResult2.deleteFailed) {
                        i = R.string.shared_delete_failures;
                    } else if (itemResult2.saveFailed) {
                        i = R.string.shared_save_failures;
                    } else {
                        i = R.string.shared_failures;
                    }
                    alertDialogBuilder.setTitle(i);
                    alertDialogBuilder.params.view = frameLayout;
                    alertDialogBuilder.setPositiveButton(R.string.understood, null);
                    alertDialogBuilder.show();
                    return;
                }
                return;
            case 5:
                HomeListAdapter adapter = sharedFilesPresenter.adapter;
                ServiceStarter serviceStarter2 = sharedFilesPresenter.browseState;
                // Select-all is ignored while the session is busy.
                if (sharedFilesPresenter.activity.sessionViewModel.isBusy()) {
                    return;
                }
                LinkedHashMap linkedHashMap = (LinkedHashMap) serviceStarter2.readyCallback;
                // A full selection acts as a toggle and is cleared. Otherwise every entry is
                // added, so 2 of 5 selected becomes 5 of 5, and names already selected are simply
                // overwritten.
                if (linkedHashMap.size() == ((ArrayList) adapter.items).size()) {
                    linkedHashMap.clear();
                } else {
                    List<FileInfo> list2 = (ArrayList) adapter.items;
                    int size = list2.size();
                    // The loop counter reuses i, which is still 0 from its declaration at the top
                    // of the method.
                    while (i < size) {
                        FileInfo sharedFileEntry = list2.get(i);
                        i++;
                        linkedHashMap.put(sharedFileEntry.name, sharedFileEntry.fileKey);
                    }
                }
                sharedFilesPresenter.notifyAdapterChanged();
                return;
            case 6:
                sharedFilesPresenter.confirmDelete(sharedFilesPresenter.getSelectedItems());
                return;
            default:
                sharedFilesPresenter.navigateUp();
                return;
        }
    }
}
