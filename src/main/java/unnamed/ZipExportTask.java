/*
 * Holds an owner and an argument object, and mode chooses how onResult and applyResults interpret
 * them; accept and run always use one fixed pairing. Each callback casts owner, argument and the
 * incoming value to the types its branch expects, clears a pending flag and then updates state or
 * UI. run exports the pending target of a MainActivity into a ZIP stream opened on a content URI.
 */
package unnamed;

import android.net.Uri;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.hardware.location.HostLocationManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.zip.ZipOutputStream;

/**
 * Callback bound to two objects; {@code mode} selects which action the callback methods run.
 * {@link #run()} writes a ZIP export to the given URI.
 */
public final class ZipExportTask implements TaskResultCallback, ManagerListener, ResultCallback, ProgressCallback {
	/**
	 * Only values 1 and 2 get their own branches; any other value takes the default branch of
	 * onResult and applyResults.
	 */
	public final byte mode;
	public final Object owner;
	public final Object argument;


	public ZipExportTask(Object owner, Object argument, byte mode) {
		this.mode = mode;
		this.owner = owner;
		this.argument = argument;
	}


	@Override
	public void onResult(Object p0) {
		switch (mode) {
			case 2: {
				PermissionRequester login = (PermissionRequester) owner;
				Runnable sdkCallback = (Runnable) argument;
				Map<String, String> jobDetails = (Map<String, String>) p0;
				// The request flag is cleared before the main-thread step is posted and the
				// callback runs, so a new request can begin from inside the callback.
				login.requested = false;
				HostLocationManager.mainHandler.post(new HostStepTask((byte) 12));
				sdkCallback.run();
				break;
			}
			default: {
				ServiceStarter model = (ServiceStarter) owner;
				Runnable jobDetails = (Runnable) argument;
				Boolean config = (Boolean) p0;
				model.wasEnabled = false;
				// The service starts only when the result is true, but the continuation runs in
				// both cases.
				if (config) {
					model.startService();
				}
				jobDetails.run();
			}
		}
	}


	@Override
	public void accept(Object p0) {
		DiagnosticsPage page = (DiagnosticsPage) owner;
		ActionDialog dialog = (ActionDialog) argument;
		String details = (String) p0;
		page.refreshing = false;
		// Results arriving after the page closed, or for a dialog that has since been replaced,
		// are dropped; refreshing is cleared either way.
		if (page.closed) return;
		if (page.dialog != dialog) return;
		dialog.setMessage(details);
	}


	@Override
	public void applyResults(Object p0) {
		switch (mode) {
			case 1: {
				EnvironmentSetupAdapter binding = (EnvironmentSetupAdapter) owner;
				HomeListAdapter checks = (HomeListAdapter) argument;
				List<CheckItem> version = (List<CheckItem>) p0;
				// The adapter's own change notifications (its observable is private to RecyclerView.Adapter).
				EnvironmentSetupAdapter notifier = binding;
				// Whether a child item existed before this update decides which change
				// notification position 0 gets below.
				boolean version2 = binding.childItem != null;
				binding.childItem = null;
				binding.developerItem = null;
				// A later entry with the same key replaces an earlier one, so the last CHILD and
				// the last DEVELOPER entry win.
				for (CheckItem m : version) {
					SettingsDialogType model = null;
					for (SettingsDialogType type : SettingsDialogType.values()) {
						if (type.key.equals(m.key)) {
							model = type;
							break;
						}
					}
					if (model == SettingsDialogType.CHILD) binding.childItem = m;
					else if (model == SettingsDialogType.DEVELOPER) binding.developerItem = m;
				}
				// Position 0 is reserved for the child item: removed if it vanished, inserted if
				// it appeared, rebound if it stayed.
				if (version2 && binding.childItem == null) {
					notifier.notifyItemRangeRemoved(0, 1);
				} else if (!version2 && binding.childItem != null) {
					notifier.notifyItemRangeInserted(0, 1);
				} else if (binding.childItem != null) {
					notifier.notifyItemRangeChanged(0, 1, null);
				}
				// Entries that match no settings dialog type go to the list adapter
				ArrayList item = new ArrayList();
				for (CheckItem m : version) {
					SettingsDialogType mm = null;
					for (SettingsDialogType type : SettingsDialogType.values()) {
						if (type.key.equals(m.key)) {
							mm = type;
							break;
						}
					}
					// Entries that match any settings dialog type, including DEVELOPER, are left
					// out of the submitted list.
					if (mm == null) item.add(m);
				}
				((ItemListHolder) checks.items).submitList(item);
				break;
			}
			default: {
				MainActivity activity = (MainActivity) owner;
				VmRepository repository = (VmRepository) argument;
				// If the current app id no longer names a VM, it falls back to the selected VM's
				// user id, or null when none is selected.
				if (repository.getVm(activity.currentAppId) == null) {
					DeviceProfile vm = repository.getSelectedVm();
					activity.currentAppId = (vm != null) ? vm.userId : (String) null;
				}
				if (activity.currentPage != null) activity.currentPage.refresh();
				break;
			}
		}
	}


	@Override
	public Object run() throws IOException {
		Boolean result = false;
		MainActivity activity = (MainActivity) owner;
		Uri targetUri = (Uri) argument;
		String vmName = activity.pendingTarget;
		OutputStream os = activity.getContentResolver().openOutputStream(targetUri, StringDecoder.decode(
				new byte[]{},
				""
		));
		// try-with-resources closes the stream on every exit path; closing the inner
		// ZipOutputStream also closes this stream first.
		try (os) {
			if (os == null) throw new IOException(StringDecoder.decode(
					new byte[]{},
					""
			));
			try (ZipOutputStream zipOut = new ZipOutputStream(os)) {
				// This entry is written even when the repository has no VM under vmName.
				AppInstaller.addEntry(zipOut, StringDecoder.decode(
						new byte[]{},
						""
				), AppInstaller.buildEntry(activity, vmName));
				if (VmRepository.getInstance(activity).getVm(vmName) != null) {
					VmRepository repo = VmRepository.getInstance(activity);
					File stateFile = repo.getStateFile(vmName);
					// The state file is added only if it is a regular file reached without
					// following a symbolic link; the config file entry is added regardless.
					if (Files.isRegularFile(stateFile.toPath(), LinkOption.NOFOLLOW_LINKS)) {
						AppInstaller.addEntry(zipOut, StringDecoder.decode(
								new byte[]{},
								""
						), AppInstaller.wrapEntry(activity, AppInstaller.readBytes(stateFile)));
					}
					AppInstaller.addFileEntry(activity, repo.getConfigFile(vmName), zipOut);
				}
			}
		}
		// Reached only after the archive closes successfully; any failure leaves as an IOException
		// instead of a false result.
		result = true;
		return result;
	}
}
