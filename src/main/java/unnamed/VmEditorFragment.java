/*
 * The constructor builds the whole page. It loads the VM to edit, or a new default VM when the id
 * is null or unknown, inflates the layout and fills every field from that profile.
 * FrameRateSection, PermissionTogglesPanel and HdcPortPreference each manage their own section,
 * and all of them share the same profile object. A text snapshot of the form, taken at the end of
 * construction, lets confirmDiscard tell whether anything changed. saveSettings copies the fields
 * back, validates the profile, and adds or updates the VM before navigating.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.color.MaterialColors;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

import org.json.JSONException;

import java.io.IOException;

/**
 * The VM editor page: creates a VM (no id) or edits one. Name, device brand and model, resolution, renderer and
 * frame rate, the guest's capability switches, and a new device identity; the toolbar saves, back asks before it
 * drops changes.
 */
public final class VmEditorFragment implements Page {
    public final MainActivity activity;
    public final String vmId;
    public final View rootView;
    /**
     * The profile this page and its helper sections write into; the repository is changed only by
     * saveSettings.
     */
    public final DeviceProfile vmConfig;
    public final PermissionTogglesPanel permissionPanel;
    public final FrameRateSection frameRateSection;
    public final HdcPortPreference hdcPort;
    /**
     * The form snapshot taken when construction finishes, which confirmDiscard compares against.
     */
    public final String savedForm;

    public VmEditorFragment(MainActivity activity, String vmId) {
        this.activity = activity;
        this.vmId = vmId;
        VmRepository repository = VmRepository.getInstance(activity);
        // A null id and an id with no stored VM both lead to a default VM, and the toolbar title
        // then shows the create text.
        DeviceProfile existing = vmId == null ? null : repository.getVm(vmId);
        this.vmConfig = existing != null ? existing.copy() : repository.createDefaultVm(activity);
        // attachToRoot is false: the container supplies only layout parameters, and the view is
        // not added to it here.
        this.rootView = activity.getLayoutInflater().inflate(R.layout.fragment_vm_editor, activity.navHostContainer, false);

        MaterialToolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(existing != null ? R.string.edit_vm : R.string.create_vm);
        toolbar.setNavigationOnClickListener(new NavigationClickListener(activity, (byte) 0));
        // The save item is added in code, with SHOW_AS_ACTION_ALWAYS so that it stays on the
        // toolbar instead of the overflow menu.
        toolbar.getMenu().add(0, R.id.save_vm, 0, R.string.save).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Every menu item click saves; save is the only item added here.
        toolbar.setOnMenuItemClickListener(item -> {
            saveSettings();
            return true;
        });

        ((TextView) rootView.findViewById(R.id.vm_name)).setText(vmConfig.displayName);
        ((TextView) rootView.findViewById(R.id.device_brand)).setText(vmConfig.brand);
        ((TextView) rootView.findViewById(R.id.device_model)).setText(vmConfig.model);
        TextChangeListener deviceListener = new TextChangeListener(this, (byte) 3);
        ((TextView) rootView.findViewById(R.id.device_brand)).addTextChangedListener(deviceListener);
        ((TextView) rootView.findViewById(R.id.device_model)).addTextChangedListener(deviceListener);
        // One listener watches both brand and model. This direct call with empty arguments runs it
        // once, so that views depending on those fields start in step with the loaded values.
        deviceListener.onTextChanged(null, 0, 0, 0);

        ((MaterialButton) rootView.findViewById(R.id.resolution_current)).setText(activity.getString(
                R.string.resolution_dimensions, vmConfig.screenWidth, vmConfig.screenHeight));
        ((TextView) rootView.findViewById(R.id.resolution_width)).setText(Integer.toString(vmConfig.screenWidth));
        ((TextView) rootView.findViewById(R.id.resolution_height)).setText(Integer.toString(vmConfig.screenHeight));
        MaterialButtonToggleGroup resolutionGroup = rootView.findViewById(R.id.resolution_group);
        // A new ResolutionListener is created per event. The toggle group reports unchecks as well
        // as checks, and both are passed on.
        resolutionGroup.addOnButtonCheckedListener((group, checkedId, isChecked) ->
                new ResolutionListener(this, (byte) 0).onSelectionChanged(checkedId, isChecked));
        // The listener is registered before check, so the initial selection also goes through it.
        // The custom width and height fields then start hidden.
        resolutionGroup.check(R.id.resolution_current);
        rootView.findViewById(R.id.custom_resolution_fields).setVisibility(View.GONE);

        // If TV detection fails with IOException, tvMode stays false and a warning is logged.
        boolean tvMode = false;
        try {
            tvMode = AppInitializer.getKind(activity) == AppInitializer.TYPE_TV;
        } catch (IOException exception) {
            android.util.Log.w("VmEditorFragment", exception);
        }
        // Must exist before describeForm, which reads the selected graphics mode and frame rate
        // from it.
        this.frameRateSection = new FrameRateSection(rootView, vmConfig, tvMode, new TaskDispatcher(this, (byte) 25));
        ((MaterialButtonToggleGroup) rootView.findViewById(R.id.graphics_group)).addOnButtonCheckedListener(
                (group, checkedId, isChecked) -> new ResolutionListener(this, (byte) 1).onSelectionChanged(checkedId, isChecked));
        frameRateSection.updateHints();

        this.permissionPanel = new PermissionTogglesPanel(activity, rootView, vmConfig);
        rootView.findViewById(R.id.regenerate_identity).setOnClickListener(new ClickDispatcher(this, activity, (byte) 4));

        // The VM's debug-bridge port: its row opens the port dialog; the help shows the commands for the port.
        this.hdcPort = new HdcPortPreference();
        hdcPort.profile = vmConfig;
        hdcPort.defaultSpecOrActivity = activity;
        hdcPort.stateSetsOrRowView = rootView.findViewById(R.id.hdc_port_row);
        hdcPort.specsOrHelpView = rootView.findViewById(R.id.hdc_help);
        hdcPort.adbCommandView = rootView.findViewById(R.id.hdc_adb_command);
        hdcPort.shellCommandView = rootView.findViewById(R.id.hdc_shell_command);
        rootView.findViewById(R.id.hdc_port_row).setOnClickListener(new SettingsActionClickListener(hdcPort, (byte) 3));
        // refreshViews runs only after every field above is assigned; refresh() calls it again
        // later.
        hdcPort.refreshViews();
        // Buttons are styled after the initial checks so that the fill matches their state. The
        // snapshot is taken last, so it records the fully filled form.
        styleToggleButtons();
        this.savedForm = describeForm();
    }

    /** The text of a form field, trimmed. */
    public final String getFieldText(int id) {
        // Trimmed, so spaces added or removed at the ends do not count as a change, and a name
        // made only of spaces is saved as empty.
        return ((TextView) rootView.findViewById(id)).getText().toString().trim();
    }

    /** Checked buttons of the toggle groups are filled, the others stay outlined. */
    public final void styleToggleButtons() {
        int[] groups = {R.id.resolution_group, R.id.graphics_group};
        for (int groupId : groups) {
            ViewGroup group = rootView.findViewById(groupId);
            for (int index = 0; index < group.getChildCount(); index++) {
                MaterialButton button = (MaterialButton) group.getChildAt(index);
                // A checked button gets the theme's colorSecondaryContainer as its background
                // tint; an unchecked one gets a transparent tint, which leaves only the outline.
                button.setBackgroundTintList(ColorStateList.valueOf(button.isChecked()
                        ? MaterialColors.getColor(button, R.attr.colorSecondaryContainer) : Color.TRANSPARENT));
            }
        }
    }

    /**
     * Joins every editable value with newline separators, so "ab" plus "c" differs from "a" plus
     * "bc". It also includes profile fields that helpers change directly (enabledMask, sessionId,
     * group), so permission toggles and a regenerated identity count as changes.
     */
    private String describeForm() {
        MaterialButtonToggleGroup resolutionGroup = rootView.findViewById(R.id.resolution_group);
        return getFieldText(R.id.vm_name) + '\n' + getFieldText(R.id.device_brand) + '\n' + getFieldText(R.id.device_model)
                + '\n' + resolutionGroup.getCheckedButtonId() + '\n' + getFieldText(R.id.resolution_width) + '\n'
                + getFieldText(R.id.resolution_height) + '\n' + frameRateSection.getSelectedGraphicsMode() + '\n'
                + frameRateSection.getCheckedFrameRate() + '\n' + vmConfig.enabledMask + '\n' + vmConfig.sessionId + '\n' + vmConfig.group;
    }

    /** Back: leaves at once when nothing changed, else asks before the changes are dropped. */
    public final void confirmDiscard() {
        // The comparison is textual, so changing a field and then changing it back counts as no
        // change.
        if (describeForm().equals(savedForm)) {
            activity.navigateTo(StringDecoder.decode(new byte[]{}, ""), null);
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(R.string.discard_changes_title);
        builder.setMessage(R.string.discard_changes_message);
        builder.setNegativeButton(R.string.cancel, null);
        // Only the positive button discards. The negative button has no listener, so it just
        // closes the dialog and the edits stay.
        builder.setPositiveButton(R.string.discard, new DialogActionHandler(this, (byte) 3));
        builder.show();
    }

    /** Takes the form into the profile, checks it and stores the VM, then shows it on the VM list. */
    public final void saveSettings() {
        // Refuses while the runtime is busy, before any field is copied into the profile.
        if (RuntimeManager.getInstance(activity).busy) {
            activity.showToast(activity.getString(R.string.vm_busy_try_again));
            return;
        }
        DeviceProfile profile = vmConfig;
        try {
            // Fields are written straight into vmConfig. If a later step throws, these assignments
            // remain on the profile and the form keeps its text.
            profile.displayName = getFieldText(R.id.vm_name);
            profile.brand = getFieldText(R.id.device_brand);
            profile.model = getFieldText(R.id.device_model);
            MaterialButtonToggleGroup resolutionGroup = rootView.findViewById(R.id.resolution_group);
            // Width and height are parsed only for the custom choice, and only then is
            // smallestWidth reset to 0.
            if (resolutionGroup.getCheckedButtonId() == R.id.resolution_custom) {
                // Empty or non-numeric text throws NumberFormatException, a RuntimeException,
                // which the catch below turns into a toast.
                profile.screenWidth = Integer.parseInt(getFieldText(R.id.resolution_width));
                profile.screenHeight = Integer.parseInt(getFieldText(R.id.resolution_height));
                profile.smallestWidth = 0;
            }
            profile.tier = frameRateSection.getSelectedGraphicsMode();
            profile.refreshRate = frameRateSection.getCheckedFrameRate();
            // Runs after every field is set; any RuntimeException it throws stops the save before
            // anything is stored.
            profile.validate();
            VmRepository repository = VmRepository.getInstance(activity);
            // Add or update is decided by looking up the profile's userId, so a profile the
            // repository does not know takes the add path.
            if (repository.getVm(profile.userId) == null) {
                repository.addVm(profile);
            } else {
                repository.updateVm(profile);
            }
        } catch (IOException | JSONException | RuntimeException exception) {
            activity.showToast(MainActivity.describeError(exception));
            return;
        }
        // Reached only on success; the saved VM's userId is passed along to the next page.
        activity.navigateTo(StringDecoder.decode(new byte[]{}, ""), profile.userId);
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void refresh() {
        // Refreshes the helper sections only. savedForm is not taken again, so changes are still
        // compared against the constructor's snapshot.
        permissionPanel.refresh();
        hdcPort.refreshViews();
    }

    @Override
    public void saveState(Bundle outState) {
        // Only frameRateSection writes into the bundle here.
        frameRateSection.saveState(outState);
    }

    @Override
    public void restoreState(Bundle savedState) {
        frameRateSection.restoreState(savedState);
    }
}
