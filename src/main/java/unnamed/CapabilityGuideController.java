/*
 * Drives the confirmation flow that runs before a VM is started: an optional switch confirmation,
 * a check that the runtime is idle, an asynchronous launch check, a dialog reporting blocking or
 * warning items, and a capability guide where the user can grant permissions. The integer phase
 * selects the step, and advance() acts on it, keeping one start-flow dialog in dialog and moving
 * on through prepareRequest() to finishSelection(), which hands the VM name and target to
 * onConfirm. Per-capability state is held in bit masks whose bit positions match the indexes of
 * GUIDE_SWITCH_IDS. The constructor restores an interrupted flow from the activity's state
 * registry and wires up the permission launcher, the broadcast receiver and the fragment result
 * listener.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

import java.util.List;

public final class CapabilityGuideController {
  static {
    StringDecoder.decode(new byte[] {}, "");
  }

  /**
   * Parallel with GUIDE_STATUS_IDS: index k is the capability kind whose bit is 1 << k in
   * grantedMask, so both arrays must keep the same order and length.
   */
  public static final int[] GUIDE_SWITCH_IDS = {
    R.id.guide_microphone,
    R.id.guide_camera,
    R.id.guide_location,
    R.id.guide_clipboard,
    R.id.guide_sensors,
    R.id.guide_notifications,
    R.id.guide_local_network
  };
  public static final int[] GUIDE_STATUS_IDS = {
    R.id.guide_microphone_status,
    R.id.guide_camera_status,
    R.id.guide_location_status,
    R.id.guide_clipboard_status,
    R.id.guide_sensors_status,
    R.id.guide_notifications_status,
    R.id.guide_local_network_status
  };

  // Steps of the VM start flow kept in phase.
  private static final int PHASE_NONE = 0;
  private static final int PHASE_SWITCH_CONFIRM = 1;
  private static final int PHASE_PRODUCT_CHECK = 2;
  /**
   * Entered from PHASE_PRODUCT_CHECK once the runtime is idle, or on restore in place of
   * PHASE_LAUNCH_REPORT.
   */
  private static final int PHASE_LAUNCH_CHECK = 3;
  private static final int PHASE_LAUNCH_REPORT = 4;
  private static final int PHASE_CAPABILITY_GUIDE = 5;

  public final MainActivity activity;
  public final VmStartCallback onConfirm;
  public final androidx.activity.result.ActivityResultLauncher permissionLauncher;

  public final StateReceiver receiver = new StateReceiver(this, (byte) 3);

  /**
   * The start-flow dialog now shown; advance() builds a phase's dialog only while this is null,
   * which is how each dialog is shown once.
   */
  public ActionDialog dialog;
  /**
   * Kept apart from dialog so it can sit on top of the capability guide; advance() builds it only
   * while it is null and capabilityIndex is set.
   */
  public ActionDialog settingsDialog;
  public View guideView;

  public String pendingVmName;
  public String selectedVmName;
  public String selectedTarget;
  public int phase = PHASE_NONE;
  /**
   * Bit k set means capability kind k is switched on in the guide; only bits 0 to 4 are stored on
   * the VM, while bits 5 and 6 are taken from the device state.
   */
  public int grantedMask;
  public int requiredMask;
  public boolean doNotShowAgain;
  /**
   * Each of these three uses -1 for none: acknowledgedKind is the kind whose permission request is
   * outstanding, requestCode the kind whose settings intent was started, and capabilityIndex the
   * kind whose settings dialog should be shown. While either of the first two is set, the guide's
   * toggles and continue button are disabled.
   */
  public int acknowledgedKind = -1;
  public int requestCode = -1;
  public int capabilityIndex = -1;

  public FileListResult preflightReport;

  /**
   * Incremented by reset(); the launch check captures it, so a check started before a reset
   * carries a value that no longer matches.
   */
  public int generation;
  public boolean attached;
  public boolean released;
  public boolean receiverRegistered;
  public boolean skipPrompt;
  public boolean launchPending;
  /**
   * Keeps advance() from starting a second launch check while one is running; reset() clears it.
   */
  public boolean checkInFlight;
  public boolean updatingSwitches;
  /**
   * Asks checkFocusReturn() to read the location state again the next time the guide window
   * regains focus.
   */
  public boolean awaitingFocus;

  public CapabilityGuideController(MainActivity activity, VmStartCallback onConfirm) {
    this.activity = activity;
    this.onConfirm = onConfirm;
    var config = activity.stateRegistry;
    // Restores a flow interrupted by recreation; if nothing was saved, the fields keep their
    // initial values, with -1 for the three index fields.
    BaseBundle saved = config.consumeRestoredState(StringDecoder.decode(new byte[] {}, ""));
    if (saved != null) {
      selectedVmName = saved.getString(StringDecoder.decode(new byte[] {}, ""));
      selectedTarget = saved.getString(StringDecoder.decode(new byte[] {}, ""));
      pendingVmName = saved.getString(StringDecoder.decode(new byte[] {}, ""));
      phase = saved.getInt(StringDecoder.decode(new byte[] {}, ""));
      // The launch report itself is not in the saved bundle, so a restored report phase falls back
      // to running the launch check again.
      if (phase == PHASE_LAUNCH_REPORT) {
        phase = PHASE_LAUNCH_CHECK;
      }
      grantedMask = saved.getInt(StringDecoder.decode(new byte[] {}, ""));
      requiredMask = saved.getInt(StringDecoder.decode(new byte[] {}, ""));
      doNotShowAgain = saved.getBoolean(StringDecoder.decode(new byte[] {}, ""));
      acknowledgedKind = saved.getInt(StringDecoder.decode(new byte[] {}, ""), -1);
      requestCode = saved.getInt(StringDecoder.decode(new byte[] {}, ""), -1);
      capabilityIndex = saved.getInt(StringDecoder.decode(new byte[] {}, ""), -1);
      skipPrompt = saved.getBoolean(StringDecoder.decode(new byte[] {}, ""));
      launchPending = saved.getBoolean(StringDecoder.decode(new byte[] {}, ""));
      awaitingFocus = saved.getBoolean(StringDecoder.decode(new byte[] {}, ""));
    }
    // Registers the writer that saves these fields for the next restore.
    config.registerStateProvider(
        StringDecoder.decode(new byte[] {}, ""),
        new SavedStateWriter(this, (byte) 2));
    var contract = new ContractFactory((byte) 3);
    permissionLauncher = activity.registerLauncher(new GuideResultCallback(this), contract);
    // A failed registration is only logged, and receiverRegistered then stays false, so it records
    // whether the receiver is actually registered.
    try {
      ExecutorHolder.registerReceiver(
          activity,
          receiver,
          new IntentFilter(StringDecoder.decode(new byte[] {}, "")));
      receiverRegistered = true;
    } catch (RuntimeException error) {
      Log.w(
          StringDecoder.decode(new byte[] {}, ""),
          StringDecoder.decode(new byte[] {}, ""),
          error);
    }
    activity.getSupportFragmentManager().setFragmentResultListener(
        StringDecoder.decode(new byte[] {}, ""),
        activity,
        new GuideResultCallback(this));
  }

  /**
   * Reads the location state again once the guide window has focus, and only while no permission
   * request or settings intent is pending; it then refreshes the guide.
   */
  public final void checkFocusReturn() {
    if (guideView == null || phase != PHASE_CAPABILITY_GUIDE) {
      return;
    }
    if (awaitingFocus
        && acknowledgedKind < 0
        && requestCode < 0
        && dialog != null
        && dialog.getWindow().getDecorView().hasWindowFocus()) {
      var permissionPolicy = CapabilityChecker.fromContext(activity);
      // While location is still off, awaitingFocus stays set so the next focus return checks
      // again. Once it is on, the location bit follows the permission, and a missing permission is
      // requested at once through recordAcknowledgement(2).
      if (permissionPolicy.locationEnabled) {
        awaitingFocus = false;
        // Index 2 is the location entry of GUIDE_SWITCH_IDS.
        setFlagBit(2, permissionPolicy.isPermitted(2));
        if (!permissionPolicy.isPermitted(2)) {
          recordAcknowledgement(2);
        }
      }
    }
    refreshGuideViews();
  }

  /**
   * Setting requestCode before startActivity disables the guide's toggles until the result is
   * handled; if the intent cannot start, it goes back to -1 so the guide is usable again.
   */
  public final void startCapabilityIntent(Intent intent, int kind) {
    var ctx = activity;
    requestCode = kind;
    launchPending = false;
    try {
      ctx.startActivity(intent);
    } catch (RuntimeException error) {
      requestCode = -1;
      Log.w(
          StringDecoder.decode(new byte[] {}, ""),
          StringDecoder.decode(new byte[] {}, ""),
          error);
      ctx.showToast(ctx.getString(R.string.capability_request_failed));
    }
  }

  /**
   * Ends the flow and clears everything that ties it to a VM; grantedMask, requiredMask and
   * doNotShowAgain are left as they are, because prepareRequest() rebuilds them.
   */
  public final void reset() {
    generation++;
    pendingVmName = null;
    selectedVmName = null;
    selectedTarget = null;
    phase = PHASE_NONE;
    launchPending = false;
    skipPrompt = false;
    checkInFlight = false;
    awaitingFocus = false;
    capabilityIndex = -1;
    requestCode = -1;
    acknowledgedKind = -1;
    // dismissDialog() also clears guideView, which turns the guide refresh methods into no-ops.
    dismissDialog();
    if (settingsDialog != null) {
      settingsDialog.dismiss();
    }
  }

  /**
   * Acts on the current phase and is called again after each state change; each branch either
   * waits, moves to another phase, or shows that phase's dialog once.
   */
  public final void advance() {
    if (!attached || released || selectedVmName == null) {
      return;
    }
    var space = VmRepository.getInstance(activity);
    if (space.getVm(selectedVmName) == null) {
      reset();
      return;
    }
    // skipPrompt holds the flow still with all of its state kept.
    if (skipPrompt) {
      return;
    }
    if (phase == PHASE_PRODUCT_CHECK) {
      var runtime = RuntimeManager.getInstance(activity);
      // A busy runtime leaves the phase unchanged, so a later advance() call retries this check.
      if (runtime.busy) {
        return;
      }
      // The runtime counts as running if its process is alive or if its status resource name is
      // anything other than one expected name.
      boolean running =
          runtime.isProcessAlive()
              || !StringDecoder.decode(new byte[] {}, "")
                  .equals(
                      runtime.appContext.getResources().getResourceEntryName(runtime.statusCode));
      if (running) {
        activity.showToast(activity.getString(R.string.stop_first));
        reset();
        return;
      }
      // There is no return here: an idle runtime falls straight into the launch check below.
      phase = PHASE_LAUNCH_CHECK;
    }
    if (phase == PHASE_LAUNCH_CHECK) {
      if (checkInFlight) {
        return;
      }
      checkInFlight = true;
      // Both values are copied now, so the loader reports against the VM and generation that
      // started it even if the fields change meanwhile.
      int checkGeneration = generation;
      String vmName = selectedVmName;
      var checkHelper = DeviceCheckHelper.getInstance(activity);
      var callback = new FileListLoader(this, checkGeneration, vmName);
      checkHelper.executor.execute(new MediaTask(checkHelper, callback, (byte) 4));
      return;
    }
    // A second call while the confirm dialog is open returns without building another one.
    if (phase == PHASE_SWITCH_CONFIRM && dialog == null) {
      Context ctx = activity;
      var store = VmRepository.getInstance(ctx);
      var currentVm = store.getVm(pendingVmName);
      var newVm = store.getVm(selectedVmName);
      var builder = new AlertDialogBuilder(ctx);
      builder.setTitle(R.string.switch_vm);
      builder.params.message =
          ctx.getString(
              R.string.switch_vm_message,
              currentVm == null ? ctx.getString(R.string.current_vm) : currentVm.displayName,
              newVm.displayName);
      builder.setNegativeButton(R.string.cancel, new StartFlowDialogListener(this, (byte) 4));
      builder.setPositiveButton(R.string.switch_action, new StartFlowDialogListener(this, (byte) 5));
      showDialog(builder);
      return;
    } else if (phase == PHASE_SWITCH_CONFIRM) {
      return;
    }
    if (phase == PHASE_LAUNCH_REPORT && dialog == null) {
      Context ctx = activity;
      var report = preflightReport;
      // With no report, the phase goes back to the launch check, and the recursive call reaches
      // that branch and starts the check.
      if (report == null) {
        phase = PHASE_LAUNCH_CHECK;
        advance();
        return;
      }
      boolean blocked = !((List) report.blocking).isEmpty();
      // warning is true whenever blocked is, so the dialog lists the blocking items if there are
      // any and otherwise the warnings; a report with neither skips the dialog entirely.
      boolean warning = blocked || !((List) report.warnings).isEmpty();
      if (!warning) {
        prepareRequest();
        return;
      }
      List<CheckItem> reportItems =
          (List<CheckItem>) (blocked ? report.blocking : report.warnings);
      var builder = new AlertDialogBuilder(ctx);
      builder.setTitle(
          blocked
              ? R.string.launch_check_blocked_title
              : R.string.launch_check_warning_title);
      var message = new SpannableStringBuilder();
      for (CheckItem item : reportItems) {
        // A separator goes between items, never before the first one.
        if (message.length() > 0) {
          message.append(StringDecoder.decode(new byte[] {}, ""));
        }
        int start = message.length();
        message.append(
            ctx.getString(
                R.string.environment_warning_item,
                ctx.getString(item.label),
                ctx.getString(item.formatRes, item.arg)));
        // Only items judged blocking get the error colour and bold, and each span covers exactly
        // that item's text, from start to the current end.
        if (ExecutorHolder.isBlocking(item)) {
          message.setSpan(
              new ForegroundColorSpan(ctx.getColor(R.color.dalbelix_error)),
              start,
              message.length(),
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          message.setSpan(
              new StyleSpan(Typeface.BOLD),
              start,
              message.length(),
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }
      builder.params.message = message;
      builder.setNegativeButton(R.string.cancel_vm_start, new StartFlowDialogListener(this, (byte) 6));
      // Warnings alone allow continuing. With blocking items, the positive button either just
      // acknowledges, when the first item's level is CHECK or its key matches one particular key,
      // or opens the settings for that first item.
      if (!blocked) {
        builder.setPositiveButton(R.string.continue_start, new StartFlowDialogListener(this, (byte) 7));
      } else {
        var first = reportItems.get(0);
        if (first.level == CheckIcon.CHECK
            || StringDecoder.decode(new byte[] {}, "").equals(first.key)) {
          builder.setPositiveButton(android.R.string.ok, new StartFlowDialogListener(this, (byte) 0));
        } else {
          builder.setPositiveButton(
              R.string.open_required_settings,
              new DialogClickHandler(this, first, (byte) 0));
        }
      }
      if (blocked) {
        // The neutral button lets the start go on only if no blocking check asks for another action.
        boolean canStartAnyway = true;
        for (CheckItem item : (List<CheckItem>) report.blocking) {
          if (!StringDecoder.decode(new byte[] {}, "")
              .equals(item.key)) {
            canStartAnyway = false;
            break;
          }
        }
        // Either path sets exactly one neutral button: start anyway, or view all checks once the
        // loop has found any other key.
        if (canStartAnyway) {
          var startAnywayListener = new StartFlowDialogListener(this, (byte) 1);
          var params = builder.params;
          params.neutralButtonText = params.context.getText(R.string.start_anyway);
          params.neutralButtonListener = startAnywayListener;
          showDialog(builder);
          return;
        }
      }
      var viewAllListener = new StartFlowDialogListener(this, (byte) 2);
      var params = builder.params;
      params.neutralButtonText = params.context.getText(R.string.view_all_checks);
      params.neutralButtonListener = viewAllListener;
      showDialog(builder);
      return;
    }
    // The guide view is inflated once; later calls only refresh it and may add the settings
    // dialog.
    if (phase == PHASE_CAPABILITY_GUIDE) {
      if (dialog == null) {
        var ctx = activity;
        guideView = ctx.getLayoutInflater().inflate(R.layout.dialog_capability_guide, null);
        // Each switch listener is given its index, which is the capability bit that switch
        // controls.
        for (int kind = 0; kind < GUIDE_SWITCH_IDS.length; kind++) {
          var toggle = (MaterialSwitch) guideView.findViewById(GUIDE_SWITCH_IDS[kind]);
          toggle.setOnCheckedChangeListener(new PermissionToggleListener(this, kind, (byte) 1));
        }
        var dontShowCheckbox =
            (MaterialCheckBox) guideView.findViewById(R.id.guide_do_not_show_again);
        dontShowCheckbox.setChecked(doNotShowAgain);
        dontShowCheckbox.setOnCheckedChangeListener(new DoNotShowListener(this, (byte) 1));
        var pendingVm = VmRepository.getInstance(ctx).getVm(selectedVmName);
        ((TextView) guideView.findViewById(R.id.guide_title))
            .setText(ctx.getString(R.string.capability_guide_title, pendingVm.displayName));
        var builder = new AlertDialogBuilder(ctx);
        builder.params.view = guideView;
        showDialog(builder);
        // Window focus changes feed checkFocusReturn(); this has to follow showDialog(), because
        // only then does the dialog's window exist.
        dialog
            .getWindow()
            .getDecorView()
            .getViewTreeObserver()
            .addOnWindowFocusChangeListener(new WindowFocusListener(this, (byte) 0));
        guideView.findViewById(R.id.guide_cancel).setOnClickListener(new GuideClickListener(this, (byte) 0));
        guideView.findViewById(R.id.guide_continue).setOnClickListener(new GuideClickListener(this, (byte) 1));
      }
      checkFocusReturn();
      int kind = capabilityIndex;
      // When capabilityIndex is set, a second dialog is shown over the guide that explains what
      // the capability affects and offers the app settings; it is not built twice while
      // settingsDialog is set.
      if (kind >= 0 && settingsDialog == null) {
        Context ctx = activity;
        var builder = new AlertDialogBuilder(ctx);
        builder.setTitle(R.string.capability_settings_title);
        builder.params.message =
            ctx.getString(
                R.string.capability_settings_message,
                ctx.getString(CapabilityChecker.capabilityImpactStrings[kind]));
        builder.setNegativeButton(R.string.cancel, new StartFlowDialogListener(this, (byte) 3));
        builder.setPositiveButton(R.string.open_settings, new AppSettingsClickListener(this, kind));
        settingsDialog = builder.create();
        settingsDialog.setOnCancelListener(new CancelListener(this, (byte) 1));
        settingsDialog.setOnDismissListener(new DismissHandler(this, (byte) 1));
        settingsDialog.setCanceledOnTouchOutside(false);
        settingsDialog.show();
      }
    }
  }

  /**
   * Last step before the start: the runtime is checked again, since it may have become busy while
   * the dialogs were open.
   */
  public final void finishSelection() {
    var runtime = RuntimeManager.getInstance(activity);
    if (!attached || runtime.busy || runtime.isProcessAlive()) {
      reset();
      activity.showToast(activity.getString(R.string.space_busy));
      return;
    }
    // Both values are read before reset(), which sets them to null.
    var vmName = selectedVmName;
    var profileId = selectedTarget;
    reset();
    onConfirm.accept(vmName, profileId);
  }

  /**
   * The dialogs advance() builds for the switch, report and guide phases come through here, so
   * each gets the shared cancel listener and ignores outside touches; advance() calls it only
   * while dialog is null.
   */
  public final void showDialog(AlertDialogBuilder builder) {
    var cancelListener = new CancelListener(this, (byte) 0);
    builder.params.cancelListener = cancelListener;
    dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  public final void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
    }
    dialog = null;
    guideView = null;
  }

  /**
   * Example: grantedMask 3 with index 2 enabled gives 3 | 4 = 7, and disabling index 0 from 7
   * gives 7 & ~1 = 6.
   */
  public final void setFlagBit(int index, boolean enabled) {
    grantedMask = enabled ? grantedMask | (1 << index) : grantedMask & ~(1 << index);
  }

  /**
   * Reached when the launch report has nothing to show or the user goes on; it reloads the
   * capability masks from the VM and the device, then chooses between the guide and finishing.
   */
  public final void prepareRequest() {
    dismissDialog();
    var ctx = activity;
    var store = VmRepository.getInstance(ctx);
    var vm = store.getVm(selectedVmName);
    if (vm == null) {
      reset();
      return;
    }
    var permissionPolicy = CapabilityChecker.fromContext(ctx);
    // The VM keeps only the low five bits; bits 5 and 6 follow the device state.
    vm.enabledMask = permissionPolicy.effectiveMask() & ~vm.disabledMask & 0x1f;
    // & binds before |, so this is enabledMask | (effective & 0x60). Example: effective 0x6B with
    // disabledMask 0x02 gives enabledMask 0x09 and grantedMask 0x69.
    grantedMask = vm.enabledMask | permissionPolicy.effectiveMask() & 0x60;
    requiredMask = vm.disabledMask;
    doNotShowAgain = vm.active;
    // A failed save has already reset the flow, so nothing more runs.
    if (!saveVmCapabilities()) {
      return;
    }
    // missing holds the capabilities the device offers but has not permitted. The guide opens,
    // unless the VM's active flag is set, when one of bits 0 to 2 is missing and not disabled for
    // the VM, or when bit 5 or 6 is missing whatever disabledMask says. Example: missing 0x62 with
    // disabledMask 0x02 leaves nothing in the low three bits, but 0x60 still opens the guide.
    int missing = permissionPolicy.availableMask & ~permissionPolicy.permissionMask;
    boolean locationPending = (missing & 0x60) != 0;
    if (!vm.active
        && ((missing & ~vm.disabledMask & 7) != 0 || locationPending)) {
      phase = PHASE_CAPABILITY_GUIDE;
      advance();
      return;
    }
    finishSelection();
  }

  /**
   * Only one permission request runs at a time, because a pending acknowledgedKind makes later
   * calls return. The bit is cleared first, the request is then marked in preferences under a key
   * that is distinct for kinds 0, 1, 2 and 6 and shared by every other kind, and then the system
   * prompt is launched.
   */
  public final void recordAcknowledgement(int capability) {
    if (acknowledgedKind >= 0 || selectedVmName == null) {
      return;
    }
    setFlagBit(capability, false);
    acknowledgedKind = capability;
    String key =
        capability == 0
            ? StringDecoder.decode(new byte[] {}, "")
            : capability == 1
                ? StringDecoder.decode(new byte[] {}, "")
                : capability == 2
                    ? StringDecoder.decode(new byte[] {}, "")
                    : capability == 6
                        ? StringDecoder.decode(new byte[] {}, "")
                        : StringDecoder.decode(new byte[] {}, "");
    activity
        .getSharedPreferences(StringDecoder.decode(new byte[] {}, ""), Context.MODE_PRIVATE)
        .edit()
        .putBoolean(key, true)
        .apply();
    try {
      permissionLauncher.launch(CapabilityChecker.getRequiredPermissions(capability));
    } catch (RuntimeException error) {
      acknowledgedKind = -1;
      Log.w(
          StringDecoder.decode(new byte[] {}, ""),
          StringDecoder.decode(new byte[] {}, ""),
          error);
      activity.showToast(activity.getString(R.string.capability_request_failed));
    }
    refreshGuideViews();
  }

  /**
   * Returns false when the caller must stop, which happens when the VM is gone or the save threw;
   * in both cases the flow has been reset.
   */
  public final boolean saveVmCapabilities() {
    try {
      var store = VmRepository.getInstance(activity);
      var vm = store.getVm(selectedVmName);
      if (vm == null) {
        reset();
        return false;
      }
      // Only bits 0 to 4 belong to the VM, and the store is written only when one of the three
      // values differs.
      int nextMask = grantedMask & 0x1f;
      if (vm.enabledMask != nextMask
          || vm.disabledMask != requiredMask
          || vm.active != doNotShowAgain) {
        vm.enabledMask = nextMask;
        vm.disabledMask = requiredMask;
        vm.active = doNotShowAgain;
        store.saveVm(vm);
      }
      return true;
    } catch (Exception error) {
      Log.e(
          StringDecoder.decode(new byte[] {}, ""),
          StringDecoder.decode(new byte[] {}, ""),
          error);
      activity.showToast(MainActivity.describeError(error));
      reset();
      return false;
    }
  }

  /**
   * Brings every switch and status line into line with grantedMask and the current device state;
   * it does nothing outside the guide or after dismissDialog().
   */
  public final void refreshGuideViews() {
    if (guideView == null || phase != PHASE_CAPABILITY_GUIDE) {
      return;
    }
    var ctx = activity;
    var permissionPolicy = CapabilityChecker.fromContext(ctx);
    // Marks the setChecked calls below as coming from this refresh rather than from the user; the
    // flag is cleared after the loop.
    updatingSwitches = true;
    for (int kind = 0; kind < GUIDE_SWITCH_IDS.length; kind++) {
      var toggle = (MaterialSwitch) guideView.findViewById(GUIDE_SWITCH_IDS[kind]);
      var status = (TextView) guideView.findViewById(GUIDE_STATUS_IDS[kind]);
      // A switch shows as on only when the kind is both chosen in grantedMask and effective on the
      // device.
      boolean granted = ((grantedMask & permissionPolicy.effectiveMask()) & (1 << kind)) != 0;
      toggle.setChecked(granted);
      toggle.setEnabled(
          permissionPolicy.isAvailable(kind) && acknowledgedKind < 0 && requestCode < 0);
      status.setText(permissionPolicy.describeStatus(ctx, kind, granted));
      status.setTextColor(
          ThemeColors.getColorStateList(
              status.getContext(),
              AppResources.resolveViewAttrOrThrow(
                  status, granted ? R.attr.colorOnSurfaceVariant : R.attr.colorError)));
      // Bits 5 and 6 are shown only when the device offers them.
      if ((1 << kind & 0x60) != 0) {
        toggle.setVisibility(
            permissionPolicy.isAvailable(kind) ? View.VISIBLE : View.GONE);
        status.setVisibility(
            permissionPolicy.isAvailable(kind) ? View.VISIBLE : View.GONE);
      }
    }
    updatingSwitches = false;
    // Continue stays disabled while a permission request or a settings intent is outstanding.
    guideView
        .findViewById(R.id.guide_continue)
        .setEnabled(acknowledgedKind < 0 && requestCode < 0);
  }
}
