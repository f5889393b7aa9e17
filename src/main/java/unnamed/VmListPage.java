/*
 * Shows the virtual machine profiles from VmRepository as a RecyclerView list and a row of
 * selectable chips, along with an environment health chip and a banner for runtime operations.
 * Each refresh() builds string keys from the current data and compares them with the keys kept
 * from the last call, so chips are rebuilt, the list is diffed or rows are rebound only when their
 * key has changed. The constructor inflates the layout, wires the adapter and click listeners, and
 * observes DeviceCheckHelper status items. close() sets destroyed, which turns later refresh and
 * removeVmEntry calls into no-ops.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.apps.GuestControl;
import com.dalbelix.app.x86_64.R;

import java.util.HashMap;
import java.util.HashSet;

public final class VmListPage implements Page {
	public final MainActivity activity;

    public final View rootView;

    public final HomeListAdapter adapter = new HomeListAdapter(this);

    public final HashMap detailCache = new HashMap<>();

    /**
     * Holds the concatenated describeVm keys from the previous refresh; when the new key differs,
     * the list is diffed against the new profiles.
     */
    public String lastListKey = "";

    /**
     * Holds the selected userId plus every userId:displayName pair from the previous refresh; when
     * it differs, the chip group is rebuilt from scratch.
     */
    public String lastChipKey = "";

    public String lastStateKey = "";

    public String lastDetailKey = "";

    /**
     * Runtime active names that have already started a PageLoadTask; Set.add returns false for a
     * repeat, so each name fires once until a guest disconnect clears the set.
     */
    public final HashSet shownAlerts = new HashSet<>();

    public final DispatchTask statusListener;

    /**
     * Set only by close(); refresh and removeVmEntry check it before touching the views or the
     * repository.
     */
    public boolean destroyed;

    /**
     * The suffix is copy_suffix for 1 and copy_number_suffix formatted with the number otherwise.
     */
    public static String formatCopyName(int suffix, String original) {
        String tail = suffix == 1
                ? AppResources.sAppContext.getString(R.string.copy_suffix, new Object[0])
                : AppResources.sAppContext.getString(R.string.copy_number_suffix, suffix);
        // Truncate by code points so the name plus suffix stays within 40 characters
        int count = original.codePointCount(0, original.length());
        // Converts the code-point limit into a char offset so that surrogate pairs are never
        // split; e.g. a 50-code-point name with a 7-char tail keeps 33 code points, for 40 in
        // total.
        int bytes = original.offsetByCodePoints(0, Math.min(40 - tail.length(), count));
        return original.substring(0, bytes) + tail;
    }

    // Key of the fields shown in a list row, used to detect changes
    public static String describeVm(DeviceProfile config) {
        // The separators are single-character strings decoded at runtime; changing any listed
        // field gives a different key, so the list diff in refresh() picks it up.
        return config.userId
                + StringDecoder.decode(new byte[]{0x2C}, "PYcd1ou0KaVzlPRf") + config.displayName
                + StringDecoder.decode(new byte[]{0x3B}, "Gcl8G2l89G9O3cDA") + config.smallestWidth
                + StringDecoder.decode(new byte[]{0x49}, "5tnWAkumN1LOhK5p") + config.lockFlag
                + StringDecoder.decode(new byte[]{0x14}, "hYIkOfggI5n2TPkN") + config.screenWidth
                + StringDecoder.decode(new byte[]{0x38}, "DqyNulEkC8RAiAFH") + config.screenHeight
                + StringDecoder.decode(new byte[]{0x4C}, "05wIyitp0Nfiw3TX") + config.refreshRate
                + StringDecoder.decode(new byte[]{0x39}, "ElD016f8VqJ8Fpms") + config.tier
                + StringDecoder.decode(new byte[]{0x19}, "egyODJWPrxJWD0At") + config.tags;
    }

    @Override
    public final void refresh() {
        if (destroyed) {
            return;
        }
		var runtime = RuntimeManager.getInstance(activity);
		var runtimeState = runtime.getActiveName();
		// After a disconnect, the same runtime name may trigger its load task again.
		if (!GuestControl.connected) {
			shownAlerts.clear();
        }

		// The task starts only while the runtime is idle, its process is alive and the guest is
		// running, and it receives a snapshot of the generation counter taken at this moment.
		if (!runtime.busy && runtime.isProcessAlive() && GuestControl.running
                && runtimeState != null && shownAlerts.add(runtimeState)) {
			var a = activity;
			var r = RuntimeManager.getInstance(a);
			var specId = r.generation.get();
			a.runInBackground(new PageLoadTask(this, r, specId, runtimeState),
					new PageLoadTask(this, r, specId, runtimeState));
		}
		var configs = VmRepository.getInstance(activity).listVms();
		var launch = runtime.pendingLaunch;
		var listStr = new StringBuilder();
		var active = VmRepository.getInstance(activity).getSelectedVm();
		// The key starts with the selected userId, so a change of selection alone still rebuilds
		// the chips and moves their checked state.
		var chipStr = new StringBuilder(active == null ? "" : active.userId);
		for (var c : configs) {
			listStr.append(describeVm(c));
			chipStr.append('|').append(c.userId).append(':').append(c.displayName);
        }
        ((TextView) rootView.findViewById(R.id.vm_section_title))
                .setText(AppResources.sAppContext.getString(R.string.vm_count, configs.size()));
        rootView.findViewById(R.id.empty_state).setVisibility(configs.isEmpty() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.vm_navigation_scroll).setVisibility(configs.isEmpty() ? View.GONE : View.VISIBLE);

		var chip = (Chip) rootView.findViewById(R.id.environment_chip);
		var items = DeviceCheckHelper.getInstance(activity).statusItems.getValue();
		var problem = false;
		// A single ACTION or OFF item means the chip shows needs attention; an empty or null list
		// means checking; otherwise it shows ready.
		if (items != null && !items.isEmpty()) {
			for (var item : items) {
				if (item.state == CheckState.ACTION
						|| item.state == CheckState.OFF) {
					problem = true;
					break;
				}
			}
		}
		chip.setText(problem ? activity.getString(R.string.environment_needs_attention)
				: items == null || items.isEmpty() ? activity.getString(R.string.settings_health_checking)
						: activity.getString(R.string.environment_chip_ready));
		var operationText = (TextView) rootView.findViewById(R.id.operation_banner);
		operationText.setVisibility(runtime.busy ? View.VISIBLE : View.GONE);
		// statusCode is a string resource id; the text is refreshed every time, but the banner is
		// visible only while the runtime is busy.
		operationText.setText(AppResources.sAppContext.getString(runtime.statusCode, new Object[0]));

        if (!lastChipKey.equals(chipStr.toString())) {
			lastChipKey = chipStr.toString();
			var sw = (ChipGroup) rootView.findViewById(R.id.vm_navigation);
			sw.removeAllViews();
			for (var c : configs) {
				var btn = new Chip(activity);
				btn.setText(c.displayName);
				btn.setCheckable(true);
				btn.setChecked(c.userId.equals(active == null ? "" : active.userId));
				// Each chip gets its own dispatcher bound to its profile, so a click acts on that
				// VM.
				btn.setOnClickListener(new ClickDispatcher(this, c, (byte) 2));
				sw.addView(btn);
            }
        }
        if (!lastListKey.equals(listStr.toString())) {
            lastListKey = listStr.toString();
            var oldItems = (java.util.List<DeviceProfile>) adapter.items;
            var diffResult = DiffUtil.calculateDiff(new DiffCallback(oldItems, configs));
            // The items are replaced before dispatching, so the insert, remove and move calls the
            // diff sends bind against the new list.
            adapter.items = configs;
            diffResult.dispatchUpdatesTo(adapter);
        }
		// Joins the status entry name, the busy and alive flags, the active name, the generation
		// and the connection flag; a change in any of them rebinds every row.
		var stateStr = runtime.appContext.getResources().getResourceEntryName(runtime.statusCode)
				+ runtime.busy + runtime.isProcessAlive() + runtime.getActiveName()
				+ runtime.generation.get() + GuestControl.connected;
		var detailStr = "";
		if (launch != null) {
			// Launch progress key: stage, progress bytes and the config description, so each
			// progress step rebinds the launching VM's row.
			detailStr = launch.userId + StringDecoder.decode(new byte[]{0x6C}, "V7bA14R9PGFC45ZU") + launch.statusCode
					+ launch.startAfter + launch.config.stage + launch.config.progressBytes
					+ launch.config.describe();
        }
        // A runtime state change refreshes every row; a launch change only the row of its VM
        if (!stateStr.equals(lastStateKey) || !detailStr.equals(lastDetailKey)) {
            for (var i = 0; i < ((java.util.List<DeviceProfile>) adapter.items).size(); i++) {
                // If the state key is unchanged, only the row whose userId matches launch.userId is
                // notified. With no launch, no row is.
                if (stateStr.equals(lastStateKey) && (launch == null || !launch.userId.equals(((java.util.List<DeviceProfile>) adapter.items).get(i).userId))) {
                    continue;
                }
				// The Boolean.TRUE payload requests a partial rebind of one row instead of a full
				// one.
				adapter.notifyItemRangeChanged(i, 1, Boolean.TRUE);
            }
            // The keys are stored only after the notifications, so a change is not lost if no row
            // exists yet.
            lastStateKey = stateStr;
            lastDetailKey = detailStr;
        }

		// At most 128 VMs: with 127 the create buttons stay enabled, with 128 they are disabled,
		// and they are also disabled while the runtime is busy.
		var canCreate = !runtime.busy && configs.size() < 128;
        rootView.findViewById(R.id.create_vm).setEnabled(canCreate);
        rootView.findViewById(R.id.empty_create_vm).setEnabled(canCreate);
    }

    /**
     * Exact, case-sensitive match on displayName across the current repository list.
     */
    public final boolean hasVm(String name) {
		var configs = VmRepository.getInstance(activity).listVms();
		for (var c : configs) {
			if (c.displayName.equals(name)) {
				return true;
            }
        }
        return false;
    }

    /**
     * Returns false only once the page is destroyed; a missing VM, an absent tag or a failed save,
     * which shows a toast, all still return true.
     */
    public final boolean removeVmEntry(String cfgId, String entryTitle) {
		var a = activity;
		if (destroyed) {
            return false;
        }
        try {
            var config = VmRepository.getInstance(a).getVm(cfgId);
            if (config == null || !config.tags.remove(entryTitle)) {
                return true;
            }
			// The page is refreshed only after the save succeeds, so the list never shows an
			// unsaved removal.
			VmRepository.getInstance(a).saveVm(config);
            refresh();
        } catch (Exception e) {
			a.showToast(MainActivity.describeError(e));
        }
        return true;
    }

    public final void showCreateDialog() {
		// While the runtime is busy, creation is refused with a toast instead of navigating.
		if (RuntimeManager.getInstance(activity).busy) {
			activity.showToast(activity.getString(R.string.vm_busy_try_again));
        } else {
			activity.navigateTo(StringDecoder.decode(new byte[]{0x22, 0x1B, 0xB, 0x37, 0x33, 0x5C}, "AinVG9n2T0AYlswN"),
					null);
        }
    }

    public VmListPage(MainActivity activity) {
        this.activity = activity;
		// Inflated without attaching; the caller places rootView in the container through
		// getView().
		var rootView = activity.getLayoutInflater()
				.inflate(R.layout.fragment_home, activity.navHostContainer, false);
        this.rootView = rootView;
        ((RecyclerView) this.rootView.findViewById(R.id.vm_list)).setLayoutManager(
                new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        ((RecyclerView) this.rootView.findViewById(R.id.vm_list)).setAdapter(adapter);
        ((RecyclerView) this.rootView.findViewById(R.id.vm_list)).setItemAnimator(null);
        // The two create buttons share one listener class, and the byte code tells them apart.
        this.rootView.findViewById(R.id.create_vm).setOnClickListener(new VmListClickListener(this, (byte) 0));
        this.rootView.findViewById(R.id.empty_create_vm).setOnClickListener(new VmListClickListener(this, (byte) 1));
        this.rootView.findViewById(R.id.environment_chip).setOnClickListener(new NavigationClickListener(activity, (byte) 3));
        // Kept in a field so close() can remove the same observer instance.
        statusListener = new DispatchTask(this, (byte) 4);
		// Observes with the activity as lifecycle owner, then asks for a check if one is due so
		// the chip gets items.
		DeviceCheckHelper.getInstance(activity).statusItems.observe(activity, statusListener);
		DeviceCheckHelper.getInstance(activity).refreshIfDue();
	}

	@Override
	public final View getView() {
		return rootView;
	}

    @Override
    public final void close() {
        destroyed = true;
        // Detaches and clears the subscription once; a second close skips this step.
        if (subscription != null) {
            subscription.detach();
            subscription = null;
        }
		DeviceCheckHelper.getInstance(activity).statusItems.removeObserver(statusListener);
	}

	@Override
	public final void onResume() {
		// Asks for a health check if one is due, then redraws from current repository and runtime
		// state.
		DeviceCheckHelper.getInstance(activity).refreshIfDue();
		refresh();
	}

    public ListAttachListener subscription;

}
