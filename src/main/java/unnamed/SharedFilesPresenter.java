/*
 * Drives the shared-files screen for one VM key by building the header and file list, tracking the
 * current folder and the selection, and loading listings through SharedFolderLoader on the
 * activity's background runner. Folder path and selection live in a ServiceStarter kept on the
 * activity's sessionViewModel, which a later presenter for the same root document id reuses.
 * refresh is the one reload entry point; refreshTitleAndState bypasses its throttle and records a
 * request that arrives during a load. updateTransfer mirrors the activity's transfer state into a
 * header card, and updateControls recomputes the header's enabled and visibility states after each
 * change. close stops file observers, drops queued handler work and unregisters the roots content
 * observer.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.apps.GuestControl;
import com.dalbelix.app.x86_64.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public final class SharedFilesPresenter implements Page {
    public final MainActivity activity;
    public final String sharedKey;
    public final DocumentsHelper repository;
    public final SharedFileRecord sessionState;
    /**
     * Same object as sessionViewModel.selectionState: registration is the current relative folder
     * path ("" at the root), wasEnabled is selection mode, and readyCallback maps a selected
     * entry's name to its fileKey.
     */
    public final ServiceStarter browseState;
    public final View rootView;
    public final View headerView;
    public final MaterialToolbar toolbar;
    public final HomeListAdapter adapter = new HomeListAdapter(this);
    /**
     * FileObservers currently watching; every access synchronizes on this set, and close sets
     * closing under the same lock.
     */
    public final HashSet observers = new HashSet();
    /**
     * Main-looper handler, also given to rootsObserver; close removes all of its pending callbacks
     * and messages.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TaskDispatcher activityListener = new TaskDispatcher(this, (byte) 21);
    public final RootsObserver rootsObserver;
    public ActionDialog dialog;
    /**
     * Latest transfer for this root only; a transfer belonging to another root is stored as null.
     */
    public ItemResult transferState;
    public ThrottledFileObserver selection;
    /**
     * True while a folder load started by refresh is running; further refresh calls return early
     * until it is cleared.
     */
    public boolean refreshing;
    /**
     * Set when refreshTitleAndState asks for a reload while a load is already running.
     */
    public boolean pendingRefresh;
    public boolean ready;
    /**
     * Selection mode as last seen by updateControls, so rows are rebound only when the mode
     * actually flips.
     */
    public boolean wasSelectionMode;
    /**
     * Volatile because it is written under the observers lock and read by refresh and
     * updateTransfer without it.
     */
    public volatile boolean closing;
    /**
     * elapsedRealtime at the start of the last load; 0 turns the two-second throttle off for the
     * next refresh.
     */
    public long lastRefreshTime;

    public SharedFilesPresenter(final MainActivity mainActivity, final String sharedKey) {
        // Field initializers run before this body, so the handler already exists when the observer
        // is built.
        this.rootsObserver = new RootsObserver(this, this.handler);
        this.activity = mainActivity;
        this.sharedKey = sharedKey;
        this.repository = new DocumentsHelper(mainActivity);
        try {
            // An IOException here, or from the inflation steps below, ends construction with an
            // IllegalStateException.
            this.sessionState = this.repository.loadIdentity(sharedKey);
            final ActivityState sessionViewModel = mainActivity.sessionViewModel;
            final String resolvePath = this.sessionState.toDocumentId("");
            // Earlier path and selection are kept only when they belong to the same root; another
            // root starts from a fresh state at its top folder.
            if (sessionViewModel.selectionState == null || !sessionViewModel.selectionState.host.equals(resolvePath)) {
                sessionViewModel.selectionState = new ServiceStarter(resolvePath);
            }
            this.browseState = sessionViewModel.selectionState;
            this.rootView = mainActivity.getLayoutInflater().inflate(R.layout.fragment_shared_files,
                    mainActivity.navHostContainer, false);
            final RecyclerView filesList = (RecyclerView)this.rootView.findViewById(R.id.files_list);
            filesList.setLayoutManager(new LinearLayoutManager(mainActivity));
            // Inflated against the list for layout parameters but not attached; rebinds below
            // start at position 1, leaving position 0 alone.
            this.headerView = mainActivity.getLayoutInflater().inflate(R.layout.view_shared_files_header,
                    filesList, false);
            this.toolbar = (MaterialToolbar)this.rootView.findViewById(R.id.toolbar);
            this.toolbar.setNavigationOnClickListener((View.OnClickListener)new NavigationClickListener(
                    mainActivity, (byte)6));
            this.headerView.findViewById(R.id.shared_select_all).setOnClickListener((View.OnClickListener)new ShareClickHandler(this, (byte)5));
            this.headerView.findViewById(R.id.shared_save_selected).setOnClickListener((View.OnClickListener)new SharedTransferClickListener(this, mainActivity, (byte)2));
            this.headerView.findViewById(R.id.shared_delete_selected).setOnClickListener((View.OnClickListener)new ShareClickHandler(this, (byte)6));
            this.headerView.findViewById(R.id.shared_cancel_selection).setOnClickListener((View.OnClickListener)new ShareClickHandler(this, (byte)7));
            final DeviceProfile vm = VmRepository.getInstance((Context)mainActivity).getVm(sharedKey);
            ((TextView)this.headerView.findViewById(R.id.vm_name)).setText((CharSequence)((vm != null) ? vm.displayName : ""));
            this.headerView.findViewById(R.id.import_file).setOnClickListener((View.OnClickListener)new SharedTransferClickListener(this, mainActivity, (byte)0));
            this.headerView.findViewById(R.id.import_from_guest).setOnClickListener((View.OnClickListener)new ActivityClickListener(mainActivity, sharedKey, (byte)1));
            this.headerView.findViewById(R.id.open_shared_folder).setOnClickListener((View.OnClickListener)new ShareClickHandler(this, (byte)0));
            this.headerView.findViewById(R.id.shared_select).setOnClickListener((View.OnClickListener)new ShareClickHandler(this, (byte)1));
            this.headerView.findViewById(R.id.refresh_files).setOnClickListener((View.OnClickListener)new ShareClickHandler(this, (byte)2));
            this.headerView.findViewById(R.id.shared_up).setOnClickListener((View.OnClickListener)new ShareClickHandler(this, (byte)3));
            this.headerView.findViewById(R.id.shared_transfer_cancel).setOnClickListener((View.OnClickListener)new SharedTransferClickListener(this, mainActivity, (byte)1));
            this.headerView.findViewById(R.id.shared_transfer_failures).setOnClickListener((View.OnClickListener)new ShareClickHandler(this, (byte)4));
            // With no item animator, the full-range rebinds done on selection changes update rows
            // in place.
            filesList.setItemAnimator(null);
            filesList.setAdapter(this.adapter);
            // Any change under the provider's roots URI reaches onRootsChanged, which forces a
            // reload; close unregisters this observer.
            mainActivity.getContentResolver().registerContentObserver(DocumentsContract.buildRootsUri(DocumentsHelper.rootId((Context)mainActivity)), false, this.rootsObserver);
            // Seeds the transfer card from the current value; a null value simply hides the card.
            final Object transfer = mainActivity.sessionViewModel.transferData.getValue();
            this.updateTransfer((ItemResult) transfer);
        }
        catch (IOException ex) {
            throw new IllegalStateException((Throwable)ex);
        }
    }

    @Override
    public final View getView() {
        return this.rootView;
    }

    /**
     * Returns true when it consumed the back action: leaving selection mode first and clearing the
     * selection, then stepping to the parent folder and forcing a reload. At the root with no
     * selection mode it returns false so the caller handles back.
     */
    public final boolean navigateUp() {
        if (this.browseState.wasEnabled) {
            this.browseState.wasEnabled = false;
            ((LinkedHashMap) this.browseState.readyCallback).clear();
            this.notifyAdapterChanged();
            return true;
        }
        if (((String) this.browseState.registration).isEmpty()) {
            return false;
        }
        this.browseState.registration = DocumentsHelper.parentOf((String) this.browseState.registration);
        this.refreshTitleAndState();
        return true;
    }

    @Override
    public final void saveState(final Bundle outState) {
        outState.putString(StringDecoder.decode(new byte[]{}, ""), (String) this.browseState.registration);
    }

    @Override
    public final void restoreState(final Bundle savedInstanceState) {
        // A missing saved value means the root folder.
        final String string = savedInstanceState.getString(StringDecoder.decode(new byte[]{}, ""), "");
        // Selection entries are names within one folder, so they are dropped when the restored
        // folder differs from the current one.
        if (!string.equals((String) this.browseState.registration)) {
            this.browseState.wasEnabled = false;
            ((LinkedHashMap) this.browseState.readyCallback).clear();
        }
        this.browseState.registration = string;
        this.refreshTitleAndState();
    }

    @Override
    public final void onRootsChanged() {
        this.refreshTitleAndState();
    }

    @Override
    public final void close() {
        synchronized (this.observers) {
            this.closing = true;
            for (final FileObserver observer : (HashSet<FileObserver>) this.observers) {
                observer.stopWatching();
            }
            this.observers.clear();
        }
        this.handler.removeCallbacksAndMessages((Object)null);
        this.activity.getContentResolver().unregisterContentObserver(this.rootsObserver);
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    @Override
    public final void refresh() {
        if (this.closing) {
            return;
        }
        // Header controls are updated even when the reload itself is skipped below.
        this.updateControls();
        // Reloading is throttled to once every two seconds while no reload is running
        if (this.refreshing || (this.lastRefreshTime != 0L && SystemClock.elapsedRealtime() - this.lastRefreshTime < 2000L)) {
            return;
        }
        this.refreshing = true;
        this.lastRefreshTime = SystemClock.elapsedRealtime();
        // The path is captured now, so navigating during the load does not change which folder
        // this load reads.
        final String registration = (String) this.browseState.registration;
        this.activity.runInBackground(new SharedFolderLoader(this, registration), new SharedFolderLoader(this, registration));
    }

    public final void showItemMenu(final View view, final FileInfo sharedFileEntry) {
        final PopupMenu popupMenu = new PopupMenu((Context)this.activity, view);
        // Item id 1 opens a folder or saves a file depending on the entry type; item id 2 deletes;
        // both are handled by MenuItemClickHandler.
        popupMenu.getMenu().add(0, 1, 0, sharedFileEntry.isDirectory ? R.string.open_folder : R.string.save_to_device);
        popupMenu.getMenu().add(0, 2, 1, R.string.delete);
        popupMenu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener)new MenuItemClickHandler(this, sharedFileEntry, (byte)1));
        popupMenu.show();
    }

    public final void updateTransfer(final ItemResult transferState) {
        if (this.closing) {
            return;
        }
        final ItemResult previous = this.transferState;
        // A transfer that has just stopped running may have changed the folder contents
        final boolean finished = previous != null && previous.running && transferState != null && !transferState.running;
        // Matching on rootKey keeps transfers of other VMs out of this screen's card.
        this.transferState = ((transferState != null && this.sessionState.toDocumentId("").equals((Object)transferState.rootKey)) ? transferState : null);
        this.headerView.findViewById(R.id.shared_transfer_card).setVisibility((this.transferState != null) ? View.VISIBLE : View.GONE);
        if (this.transferState != null) {
            ((TextView)this.headerView.findViewById(R.id.shared_transfer_title)).setText((CharSequence)(this.transferState.running ? this.activity.getString(this.transferState.deleting ? R.string.shared_deleting : (this.transferState.scanning ? R.string.shared_scanning : (this.transferState.saving ? R.string.shared_saving : R.string.shared_adding))) : this.activity.getString(this.transferState.deleting ? (this.transferState.canceled ? R.string.shared_delete_canceled : R.string.shared_delete_outcome) : (this.transferState.saving ? (this.transferState.canceled ? R.string.shared_save_canceled : R.string.shared_save_outcome) : (this.transferState.canceled ? R.string.shared_canceled : R.string.shared_outcome)), new Object[] { this.transferState.okCount, this.transferState.failures.size() })));
            final TextView textView = (TextView)this.headerView.findViewById(R.id.shared_transfer_current);
            textView.setText((CharSequence)this.transferState.currentName);
            textView.setVisibility(this.transferState.running && !this.transferState.currentName.isEmpty() ? View.VISIBLE : View.GONE);
            ((TextView)this.headerView.findViewById(R.id.shared_transfer_count)).setText((CharSequence)this.activity.getString(this.transferState.scanning ? R.string.shared_scan_progress : R.string.shared_progress_count, new Object[] { this.transferState.scanning ? this.transferState.fileCount : this.transferState.transferredCount, this.transferState.scanning ? this.transferState.directoryCount : (this.transferState.fileCount + this.transferState.directoryCount) }));
            ((TextView)this.headerView.findViewById(R.id.shared_transfer_count)).setVisibility(this.transferState.running ? View.VISIBLE : View.GONE);
            final LinearProgressIndicator linearProgressIndicator = (LinearProgressIndicator)this.headerView.findViewById(R.id.shared_transfer_progress);
            linearProgressIndicator.setVisibility(this.transferState.running ? View.VISIBLE : View.GONE);
            if (this.transferState.running) {
                // Indeterminate mode follows scanning; the indicator is made invisible while the
                // mode flips and shown again right after.
                if (linearProgressIndicator.isIndeterminate() != this.transferState.scanning) {
                    linearProgressIndicator.setVisibility(View.INVISIBLE);
                    linearProgressIndicator.setIndeterminate(this.transferState.scanning);
                }
                linearProgressIndicator.setVisibility(View.VISIBLE);
                if (!this.transferState.scanning) {
                    // The floor of 1 keeps the maximum positive when a transfer reports no files
                    // and no folders.
                    final int max = Math.max(1, this.transferState.fileCount + this.transferState.directoryCount);
                    linearProgressIndicator.setMax(max);
                    linearProgressIndicator.setProgressCompat(this.transferState.transferredCount, true);
                }
            }
            this.headerView.findViewById(R.id.shared_transfer_cancel).setVisibility(this.transferState.running ? View.VISIBLE : View.GONE);
            this.headerView.findViewById(R.id.shared_transfer_cancel).setEnabled(this.transferState.running);
            // The failures button appears only after a transfer has stopped with at least one
            // failure.
            this.headerView.findViewById(R.id.shared_transfer_failures).setVisibility((this.transferState.running || this.transferState.failures.isEmpty()) ? View.GONE : View.VISIBLE);
        }
        this.updateControls();
        // A transfer that went from running to stopped forces an unthrottled reload, since it may
        // have added or removed entries.
        if (finished) {
            this.refreshTitleAndState();
        }
    }

    // Returns the only exported system activity handling the intent, or null if there is none or several
    public final ComponentName resolveActivity(final Intent intent) {
        ComponentName o = null;
        // Candidates must be exported, belong to a system or updated system app, and carry a
        // resolved filter that lists the compared data type.
        for (final ResolveInfo resolveInfo : this.activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER)) {
            if (resolveInfo.activityInfo == null || resolveInfo.filter == null || !resolveInfo.activityInfo.exported || (resolveInfo.activityInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0x0) {
                continue;
            }
            boolean b = false;
            for (int i = 0; i < resolveInfo.filter.countDataTypes(); ++i) {
                if (StringDecoder.decode(new byte[]{}, "").equals((Object)resolveInfo.filter.getDataType(i))) {
                    b = true;
                }
            }
            if (!b) {
                continue;
            }
            final ComponentName componentName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            // A second, different component makes the choice ambiguous, so null is returned at
            // once; the same component listed twice is accepted.
            if (o != null && !o.equals((Object)componentName)) {
                return null;
            }
            o = componentName;
        }
        return o;
    }

    /**
     * Clearing lastRefreshTime skips the throttle; if a load is running, refresh still returns
     * early, so pendingRefresh records the request instead.
     */
    public final void refreshTitleAndState() {
        this.lastRefreshTime = 0L;
        if (this.refreshing) {
            this.pendingRefresh = true;
        }
        this.refresh();
    }

    /**
     * Returns entries in list order whose name is selected with that entry's current fileKey, so a
     * selection left on a replaced file of the same name is not counted.
     */
    public final ArrayList getSelectedItems() {
        final ArrayList list = new ArrayList();
        for (final FileInfo sharedFileEntry : (ArrayList<FileInfo>) this.adapter.items) {
            if (sharedFileEntry.fileKey.equals(((LinkedHashMap) this.browseState.readyCallback).get(sharedFileEntry.name))) {
                list.add(sharedFileEntry);
            }
        }
        return list;
    }

    public final void confirmDelete(final List list) {
        // Nothing happens for an empty list, while the session is busy, or while a dialog from
        // this presenter is still open.
        if (list.isEmpty() || this.activity.sessionViewModel.isBusy()) {
            return;
        }
        if (this.dialog != null) {
            return;
        }
        final AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this.activity);
        final DialogParams params = alertDialogBuilder.params;
        params.message = this.activity.getResources().getQuantityString(R.plurals.shared_delete_confirm, list.size(), new Object[] { list.size() });
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.setPositiveButton(R.string.delete, new DialogClickHandler(this, (List)list, (byte)1));
        // One folder among the entries is enough to switch the title to the folder-deletion
        // warning.
        for (final FileInfo sharedFileEntry : (List<FileInfo>) list) {
            if (sharedFileEntry.isDirectory) {
                params.title = params.context.getText(R.string.shared_delete_folders);
                break;
            }
        }
        (this.dialog = alertDialogBuilder.create()).setOnDismissListener(new DismissHandler(this, (byte)2));
        this.dialog.show();
    }

    public final void updateControls() {
        final RuntimeManager instance = RuntimeManager.getInstance(this.activity);
        final boolean busy = this.activity.sessionViewModel.isBusy();
        final LinkedHashMap selected = (LinkedHashMap) this.browseState.readyCallback;
        final ArrayList items = (ArrayList) this.adapter.items;
        final String registration = (String) this.browseState.registration;
        this.headerView.findViewById(R.id.import_file).setEnabled(this.ready && !instance.busy && !busy && !this.browseState.wasEnabled);
        this.headerView.findViewById(R.id.open_shared_folder).setEnabled(this.ready && !busy && !this.browseState.wasEnabled);
        // Importing from the guest also needs the VM process alive, this key as its active name,
        // and the guest control running.
        this.headerView.findViewById(R.id.import_from_guest).setEnabled(this.ready && !instance.busy && !busy && !this.browseState.wasEnabled && instance.isProcessAlive() && this.sharedKey.equals((Object)instance.getActiveName()) && GuestControl.running);
        this.headerView.findViewById(R.id.shared_up).setVisibility(registration.isEmpty() ? View.GONE : View.VISIBLE);
        this.headerView.findViewById(R.id.shared_up).setEnabled(!busy && !this.browseState.wasEnabled);
        this.headerView.findViewById(R.id.refresh_files).setEnabled(!busy);
        final TextView textView = (TextView)this.headerView.findViewById(R.id.shared_select);
        textView.setVisibility(this.browseState.wasEnabled ? View.GONE : View.VISIBLE);
        // Enabled in selection mode even with an empty list, so the mode can still be left.
        textView.setEnabled(this.ready && !busy && (!items.isEmpty() || this.browseState.wasEnabled));
        this.headerView.findViewById(R.id.refresh_files).setVisibility(this.browseState.wasEnabled ? View.GONE : View.VISIBLE);
        // The root folder shows the generic title; a subfolder shows its own name.
        this.toolbar.setTitle(registration.isEmpty() ? this.activity.getString(R.string.shared_files_action) : DocumentsHelper.fileName(registration));
        this.headerView.findViewById(R.id.shared_selection_actions).setVisibility(this.browseState.wasEnabled ? View.VISIBLE : View.GONE);
        final TextView textView2 = (TextView)this.headerView.findViewById(R.id.shared_selection_count);
        textView2.setVisibility(this.browseState.wasEnabled ? View.VISIBLE : View.GONE);
        textView2.setText((CharSequence)this.activity.getString(R.string.shared_selected_count, new Object[] { selected.size() }));
        final MaterialCheckBox materialCheckBox = (MaterialCheckBox)this.headerView.findViewById(R.id.shared_select_all);
        final boolean b = !items.isEmpty() && selected.size() == items.size();
        // Material check state 1 when all items are selected, 0 when none, 2 when some; for
        // example 2 of 5 selected gives 2.
        materialCheckBox.setCheckedState(b ? 1 : (selected.isEmpty() ? 0 : 2));
        materialCheckBox.setContentDescription((CharSequence)this.activity.getString(b ? R.string.shared_deselect_all : R.string.shared_select_all));
        materialCheckBox.setEnabled(this.ready && !busy && !items.isEmpty());
        this.headerView.findViewById(R.id.shared_delete_selected).setEnabled(this.ready && !busy && !selected.isEmpty());
        this.headerView.findViewById(R.id.shared_save_selected).setEnabled(this.ready && !busy && !selected.isEmpty());
        // Rows depend on selection mode, so all of them are rebound when the mode changes,
        // starting after the header position.
        if (this.wasSelectionMode != this.browseState.wasEnabled) {
            this.wasSelectionMode = this.browseState.wasEnabled;
            this.adapter.notifyItemRangeChanged(1, ((ArrayList) this.adapter.items).size());
        }
    }

    /**
     * Used after a selection change that keeps the mode, where updateControls alone would not
     * rebind the rows.
     */
    public final void notifyAdapterChanged() {
        this.updateControls();
        this.adapter.notifyItemRangeChanged(1, ((ArrayList) this.adapter.items).size());
    }

    /**
     * Enters selection mode and toggles the entry: it is removed when its name maps to its current
     * fileKey, otherwise stored, which also replaces a stale key kept under the same name. Ignored
     * before the first load is ready or while the session is busy.
     */
    public final void toggleSelection(final FileInfo sharedFileEntry) {
        final String fileKey = sharedFileEntry.fileKey;
        if (!this.ready || this.activity.sessionViewModel.isBusy()) {
            return;
        }
        this.browseState.wasEnabled = true;
        final LinkedHashMap selected = (LinkedHashMap) this.browseState.readyCallback;
        if (fileKey.equals(selected.get(sharedFileEntry.name))) {
            selected.remove(sharedFileEntry.name);
        }
        else {
            selected.put(sharedFileEntry.name, fileKey);
        }
        this.notifyAdapterChanged();
    }

    public final void onItemClick(final FileInfo sharedFileEntry) {
        // Opening a folder drops the selection, since its names belong to the folder being left.
        if (sharedFileEntry.isDirectory) {
            ((LinkedHashMap) this.browseState.readyCallback).clear();
            this.browseState.registration = sharedFileEntry.path;
            this.refreshTitleAndState();
        }
        else {
            final String path = sharedFileEntry.name;
            final MainActivity activity = this.activity;
            // The pending app name, path and document id are stored on the activity before the
            // export picker opens, for use once a destination is chosen.
            activity.pendingAppName = this.sharedKey;
            activity.pendingPath = sharedFileEntry.path;
            try {
                // The identity is reloaded, and if that fails a toast is shown and the picker is
                // not launched.
                activity.pendingArgument = new DocumentsHelper(activity).loadIdentity(activity.pendingAppName).toDocumentId(activity.pendingPath);
            }
            catch (IOException ex) {
                activity.showToast(activity.getString(R.string.shared_identity_changed));
                return;
            }
            // The picker is launched with the entry's name, not its path.
            this.activity.exportDocumentLauncher.launch(path);
        }
    }

    public final void stopObserver(final FileObserver fileObserver) {
        // A null observer is ignored; removal uses the same lock as close so the two cannot
        // interleave.
        if (fileObserver != null) {
            synchronized (this.observers) {
                fileObserver.stopWatching();
                this.observers.remove((Object)fileObserver);
            }
        }
    }
}
