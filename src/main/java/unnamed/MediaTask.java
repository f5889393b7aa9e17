/*
 * Holds two untyped values and a tag byte, and run() casts both to the types the tag's case
 * expects before doing that case's step, so whoever builds a task must pair each tag with matching
 * objects or the casts throw ClassCastException. Case 4 chains into case 5 by posting a new task,
 * with the freshly built items, to the main handler. Several cases hand results to state other
 * code waits on or reads: BitmapLoader's pending-request map, a future, a latch and observed
 * values.
 */
package unnamed;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.dalbelix.app.DisplayActivity;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.hardware.camera.HostCameraManager;
import com.dalbelix.app.hardware.sensors.HostSensorManager;
import com.dalbelix.app.x86_64.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * Runnable that performs one of several small tasks on two captured values; the task is
 * selected by a tag byte.
 */
public final class MediaTask implements Runnable {

    public final Object payload;
    public final Object extra;
    // Selects which task run() performs.
    public final byte taskType;

    /**
     * The parameter names differ from the fields: the first argument becomes payload and the
     * second becomes extra.
     */
    public MediaTask(Object listener, Object args, byte tag) {
        this.payload = listener;
        this.extra = args;
        this.taskType = tag;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 0: {
                ReleaseCallback h = (ReleaseCallback) payload;
                Runnable op = (Runnable) extra;
                // The finally block releases the handle even when the operation throws, and the
                // exception still propagates to the caller of run().
                try { op.run(); } finally { h.release(); }
                return;
            }
            case 1: { // hand the bitmap to every callback waiting on this key
                String key = (String) payload;
                Bitmap bitmap = (Bitmap) extra;

                final List<Consumer<Bitmap>> callbacks;
                // The callback list is removed under the map's lock, so each list is delivered
                // once; a second delivery for the same key finds null and does nothing. The
                // callbacks themselves run outside the lock.
                synchronized (BitmapLoader.pendingRequests) {
                    callbacks = (List<Consumer<Bitmap>>) BitmapLoader.pendingRequests.remove(key);
                }

                if (callbacks != null) {
                    for (final Consumer<Bitmap> cb : callbacks) {
                        cb.accept(bitmap);
                    }
                }
                return;
            }
            case 2: {
                HostActivity activity = (HostActivity) payload;
                androidx.activity.OnBackPressedDispatcher dispatcher = (androidx.activity.OnBackPressedDispatcher) extra;
                activity.getLifecycle().addObserver(new SessionBackCallback(dispatcher, activity));
                return;
            }
            case 3: {
                DisplayActivity display = (DisplayActivity) payload;
                Exception error = (Exception) extra;
                Toast.makeText(display, MainActivity.describeError(error), Toast.LENGTH_LONG).show();
                return;
            }
            case 4: { // build the items in the background, then deliver them on the main handler
                DeviceCheckHelper self = (DeviceCheckHelper) payload;
                FileListLoader pending = (FileListLoader) extra;
                // The items are built on whichever thread runs this task, and only the delivery
                // step below is moved to the main handler.
                ArrayList<CheckItem> items = self.buildStatusItems();
                self.statusItems.postValue(items);
                // Case 5 is posted rather than called so that the controller's fields are read and
                // written on the main handler's thread.
                self.mainHandler.post(new MediaTask(pending, items, (byte)5));
                return;
            }
            case 5: {
                FileListLoader pending = (FileListLoader) payload;
                ArrayList<CheckItem> items = (ArrayList<CheckItem>) extra;
                CapabilityGuideController self = pending.controller;
                // The generation and VM name were captured when the request started, and the check
                // below compares them with the controller's current values.
                int capturedGen = pending.requestGeneration;
                String capturedVm = pending.vmName;
                // Ignore results for a released controller or a superseded request.
                if (self.released || self.generation != capturedGen
                        || !Objects.equals(self.selectedVmName, capturedVm)) return;
                // checkInFlight is cleared only for an accepted result; a stale result returns
                // early and leaves the flag as the newer request set it.
                self.checkInFlight = false;
                // Sort the remaining unresolved items into install-required and optional.
                ArrayList<CheckItem> installRequired = new ArrayList<>();
                ArrayList<CheckItem> optional = new ArrayList<>();
                for (CheckItem item : items) {
                    // An item whose key equals the decoded name is skipped whatever its state.
                    if (StringDecoder.decode(new byte[] {}, "").equals(item.key)) continue;
                    CheckState state = item.state;
                    // READY, UNKNOWN and UNSUPPORTED items are dropped, and every other state is
                    // split by AppInstaller.isActionRequired. For example, five items with two
                    // READY leave three to sort between the two lists.
                    if (state == CheckState.READY || state == CheckState.UNKNOWN
                            || state == CheckState.UNSUPPORTED) continue;
                    if (AppInstaller.isActionRequired(item)) installRequired.add(item);
                    else optional.add(item);
                }
                self.preflightReport = new FileListResult(installRequired, optional, (byte)12);
                // The phase is set before advance() so that advance() sees the new report together
                // with phase 4.
                self.phase = 4;
                self.advance();
                return;
            }
            case 6: {
                HostCameraManager self = (HostCameraManager) payload;
                CompletableFuture<int[]> future = (CompletableFuture<int[]>) extra;
                try {
                    ContentInfoWrapper list = self.cameraList;
                    // The list is rebuilt when none is cached or its target list is empty, and the
                    // rebuilt list is cached for later requests.
                    if (list == null || ((ArrayList<?>) list.target).isEmpty()) {
                        list = self.createCameraList();
                        self.cameraList = list;
                    }
                    // Both paths complete the future, so a waiter gets either the packed ranges
                    // or, after a CameraAccessException or RuntimeException, a zero-filled array
                    // of length 538.
                    future.complete(list.packRanges(self.allowed));
                } catch (CameraAccessException | RuntimeException e) {
                    Log.w(StringDecoder.decode(new byte[] {}, ""), StringDecoder.decode(new byte[] {}, ""), e);
                    future.complete(new int[538]);
                }
                return;
            }
            case 7: {
                StringBuilder builder = (StringBuilder) payload;
                ActivityManager am = (ActivityManager) extra;
                FeatureFlags.appendLine(builder, StringDecoder.decode(new byte[] {}, ""),
                        am.isBackgroundRestricted());
                return;
            }
            case 8: {
                HostSensorManager self = (HostSensorManager) payload;
                CountDownLatch done = (CountDownLatch) extra;
                try {
                    // Indices 0 through 8 are unregistered in order, and an exception stops the
                    // loop at that index.
                    for (int index = 0; index < 9; index++) {
                        self.unregisterSensor(index);
                    }
                } finally {
                    // The latch is counted down in finally, so a thread waiting on it wakes even
                    // when unregistering throws; the sensor thread is then quit with quitSafely.
                    done.countDown();
                    self.sensorThread.quitSafely();
                }
                return;
            }
            case 9: { // error dialog, only while the activity is still alive
                MainActivity activity = (MainActivity) payload;
                Exception throwable = (Exception) extra;
                // Showing a dialog for a finishing or destroyed activity can fail, so in that case
                // the error is dropped.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    AlertDialogBuilder dialog = new AlertDialogBuilder(activity);
                    dialog.params.title = AppResources.sAppContext.getString(R.string.operation_incomplete, new Object[0]);
                    dialog.params.message = MainActivity.describeError(throwable);
                    dialog.setPositiveButton(AppResources.sAppContext.getString(R.string.understood, new Object[0]), null);
                    dialog.show();
                }
                return;
            }
            case 10: {
                GroupButton self = (GroupButton) payload;
                Runnable before = (Runnable) extra;
                // The runnable runs before the saved params are applied, so its changes are in
                // place before the re-layout.
                before.run();
                // Apply and clear the saved layout params, then re-layout.
                LinearLayout.LayoutParams pendingParams = self.pendingLayoutParams;
                if (pendingParams != null) {
                    self.setLayoutParams(pendingParams);
                    self.pendingLayoutParams = null;
                    // targetWidth is reset only when saved params were applied, while
                    // requestLayout below runs in both cases.
                    self.targetWidth = -2.1474836E9F;
                }
                self.requestLayout();
                return;
            }
            case 11: {
                ((TextView) payload).setTypeface((Typeface) extra);
                return;
            }
            case 12: {
                RuntimeManager self = (RuntimeManager) payload;
                Runnable resume = (Runnable) extra;
                try {
                    // The resume runnable is posted only after a successful stop; if stopping
                    // throws, the error is logged, the stop-failed status is shown and the
                    // runnable is never posted.
                    self.stopProcess(false);
                    self.setStatus(R.string.runtime_stopped, false);
                    if (resume != null) {
                        self.mainHandler.post(resume);
                    }
                } catch (Exception e) {
                    self.appendLog(new StringBuilder(StringDecoder.decode(new byte[] {}, "")).append(e).append(StringDecoder.decode(new byte[] {}, "")).toString());
                    self.setStatus(R.string.runtime_stop_failed, false);
                }
                return;
            }
            // Any tag not matched above, including 13 and higher or negative values, lands here.
            default: {
                ActivityState holder = (ActivityState) payload;
                ItemResult result = (ItemResult) extra;
                // A result arriving after the holder is destroyed is dropped, and running is
                // cleared only when the result is delivered.
                if (!holder.destroyed) {
                    holder.running = false;
                    holder.transferData.setValue(result);
                }
            }
        }
    }
}
