/*
 * Serves two roles through the same Object fields. In the first, it is a growable list that pairs
 * int[] state sets with ShapeAppearanceModel values, filled by register() and wrapped by
 * createSnapshot(). In the second, it is the hdc port row and dialog for one DeviceProfile:
 * showPortDialog() opens one dialog prefilled with the profile's port, validate() turns a
 * candidate port into an error string or null, and refreshViews() shows the stored port, any
 * differing live port and command text built from it. The role in use decides how each field must
 * be cast.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textfield.TextInputLayout;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

import java.net.BindException;
import java.util.Locale;

// hdc 端口设置行与端口弹窗。
// 字段同时被状态列表构建逻辑（register / createSnapshot）复用，故均为 Object。
public final class HdcPortPreference {
  public Object profile;
  public Object adbCommandView;
  // int[][] 状态集合，或端口设置行的根 View。
  public Object stateSetsOrRowView;
  // 已登记的状态数，或命令文本当前显示的端口。
  public int stateCountOrShownPort;
  // 默认 ShapeAppearanceModel，或 MainActivity。
  public Object defaultSpecOrActivity;
  // ShapeAppearanceModel[]，或端口示例帮助文本的 TextView。
  public Object specsOrHelpView;
  public Object shellCommandView;
  public Object portDialog;

  /**
   * Starts with a capacity of 10 and makes the wildcard state set the first and default entry.
   */
  public HdcPortPreference(ShapeAppearanceModel defaultSpec) {
    initHolders();
    register(StateSet.WILD_CARD, defaultSpec);
  }

  public void initHolders() {
    defaultSpecOrActivity = new ShapeAppearanceModel();
    final Object concat = new int[10][];
    stateSetsOrRowView = concat;
    final Object concat2 = new ShapeAppearanceModel[10];
    specsOrHelpView = concat2;
  }

  public void showPortDialog(String error) {
    final Activity activity = (MainActivity) defaultSpecOrActivity;
    // Returns while a dialog is still held, so repeated calls do not stack dialogs.
    if (portDialog != null) {
      return;
    }

    final View view = activity.getLayoutInflater().inflate(R.layout.dialog_hdc_port, null);
    final EditText portInput = view.findViewById(R.id.hdc_port_input);
    final TextInputLayout portInputLayout = view.findViewById(R.id.hdc_port_input_layout);
    portInput.setText(Integer.toString(((DeviceProfile) profile).group));
    portInputLayout.setError(error);

    final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
    builder.setTitle(R.string.hdc_port);
    builder.params.view = view;
    builder.setNegativeButton(R.string.cancel, null);
    // The positive button gets no listener here; PortDialogShowReceiver receives the input and its
    // layout when the dialog is shown.
    builder.setPositiveButton(R.string.hdc_port_apply, null);
    final Dialog dialog = builder.create();
    portDialog = dialog;
    dialog.setOnDismissListener(new DialogDismissReceiver(this, (byte) 0));
    ((ActionDialog) portDialog).setOnShowListener(
            new PortDialogShowReceiver(this, portInput, portInputLayout, (byte) 0));
    ((ActionDialog) portDialog).show();
  }

  // 登记一个状态集合及其取值，数组满时各扩 10 格。
  public void register(int[] keys, ShapeAppearanceModel response) {
    // The first entry, or any entry with an empty state set, becomes the default value.
    if (stateCountOrShownPort == 0 || keys.length == 0) {
      defaultSpecOrActivity = response;
    }
    // With 10 entries in arrays of 10, both arrays are replaced by arrays of 20 that hold copies
    // of the first 10, so the two stay the same length and index-aligned.
    if (stateCountOrShownPort >= ((int[][]) stateSetsOrRowView).length) {
      final int target = stateCountOrShownPort + 10;
      final Object concat = new int[target][];
      System.arraycopy(stateSetsOrRowView, 0, (concat), 0, stateCountOrShownPort);
      stateSetsOrRowView = concat;
      final Object concat2 = new ShapeAppearanceModel[target];
      System.arraycopy(specsOrHelpView, 0, (concat2), 0, stateCountOrShownPort);
      specsOrHelpView = concat2;
    }
    ((int[][]) stateSetsOrRowView)[stateCountOrShownPort] = keys;
    ((ShapeAppearanceModel[]) specsOrHelpView)[stateCountOrShownPort] = response;
    stateCountOrShownPort++;
  }

  public StateListColor createSnapshot() {
    if (stateCountOrShownPort == 0) {
      return null;
    }

    return new StateListColor(HdcPortPreference.this);
  }

  // 返回错误文本；端口可用时返回 null。
  public String validate(int port) {
    // Valid only in the port role, where this field holds the MainActivity.
    final Context context = (MainActivity) defaultSpecOrActivity;
    if (!AppResources.isValidPort(port)) {
      return context.getString(R.string.hdc_port_range);
    }
    try {
      final DeviceProfile current = ((DeviceProfile) profile);
      int currentPort = 0;
      try {
        // If the profile's running state cannot be read, currentPort stays 0 and any valid port
        // goes on to the bind test.
        currentPort = ((StoredPort) EndpointResolver.readRunningState(context, current.userId).port).port;
      } catch (Exception ignored) {
      }
      if (currentPort != port && !AppResources.isValidPort(port)) {
        throw new IllegalArgumentException(StringDecoder.decode(new byte[]{}, ""));
      }
      // Re-applying the port the profile is already running on is accepted without a bind test.
      if (currentPort != port) {
        try {
          // Binding a loopback socket and closing it at once probes whether the port is free; only
          // BindException counts as occupied, and other failures reach the outer catch.
          AppResources.createLoopbackServerSocket(port).close();
        } catch (BindException e) {
          return context.getString(R.string.hdc_port_occupied, port);
        }
      }
      return null;
    } catch (Exception e) {
      Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
      return context.getString(R.string.hdc_port_check_failed);
    }
  }

  public void refreshViews() {
    ((TextView) ((View) stateSetsOrRowView).findViewById(R.id.hdc_port_value))
            .setText(Integer.toString(((DeviceProfile) profile).group));
    final MainActivity activity = (MainActivity) defaultSpecOrActivity;
    final RuntimeManager runtimeManager = RuntimeManager.getInstance(activity);
    final String userId = ((DeviceProfile) profile).userId;
    final DeviceProfile current = runtimeManager.activeRuntime;
    // The live port counts only when the active runtime belongs to this profile and its process is
    // alive; otherwise it is 0.
    final boolean hasCurrentRuntime = current != null && current.userId.equals(userId) && runtimeManager.isProcessAlive();
    final int livePort = hasCurrentRuntime ? current.group : 0;
    ((TextView) ((View) stateSetsOrRowView).findViewById(R.id.hdc_port_summary))
            .setText(livePort == 0 || livePort == ((DeviceProfile) profile).group
                    ? activity.getString(R.string.hdc_port_summary)
                    : activity.getString(R.string.hdc_port_pending, livePort));

    // Stored 5555 with live 5037 shows the pending summary, and the help and command text use
    // 5037; with no live port they use 5555.
    final int displayPort = livePort != 0 ? livePort : ((DeviceProfile) profile).group;
    ((TextView) specsOrHelpView).setText(
            activity.getString(R.string.hdc_help_port_example, displayPort));
    // In this role the field caches the port already in the command text, so both strings are
    // reformatted only when that port changes.
    if (stateCountOrShownPort != displayPort) {
      ((TextView) adbCommandView).setText(
              String.format(Locale.ROOT, activity.getString(R.string.hdc_adb_command), displayPort));
      ((TextView) shellCommandView).setText(
              String.format(Locale.ROOT, activity.getString(R.string.hdc_shell_command), displayPort));
      stateCountOrShownPort = displayPort;
    }

    ((View) stateSetsOrRowView).setEnabled(!runtimeManager.busy);
  }

  /**
   * Leaves every field null, and showPortDialog, validate and refreshViews cast them, so profile,
   * the views and the activity must be set before those calls.
   */
  public HdcPortPreference() {
  }
}
