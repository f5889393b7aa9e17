/*
 * Bridges Android camera access to a native layer identified by a long handle, with one live
 * manager published in the static instance. Native code drives it through the static entry points:
 * command and describe post work to a dedicated handler thread and block on a CompletableFuture,
 * while yuv, jpeg and failure forward frames and errors back. Whether capture may run is
 * recomputed by updateAllowed from the foreground-activity map, the enabled flag, permission, the
 * camera app-op and the keyguard, and mirrored to native through nativeAllowed. Session state
 * (session, pendingSession, cameraList) is touched from handleCommand, which runs on the handler
 * thread.
 */
package com.dalbelix.app.hardware.camera;

import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;

import com.dalbelix.app.DisplayActivity;
import com.dalbelix.app.runtime.DalbelixService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import unnamed.CameraOpListener;
import unnamed.CameraParams;
import unnamed.CaptureController;
import unnamed.CloseTask;
import unnamed.CommandTask;
import unnamed.ContentInfoWrapper;
import unnamed.FeatureFlags;
import unnamed.MediaTask;
import unnamed.PendingCommand;
import unnamed.SessionLogger;
import unnamed.StateReceiver;
import unnamed.StopTask;
import unnamed.StringDecoder;

public final class HostCameraManager {
  /**
   * Weak keys let an activity's entry vanish once it is collected; a non-empty map is what counts
   * as some activity being in the foreground.
   */
  public static final Map foregroundActivities;
  public static volatile HostCameraManager instance;
  /**
   * Set from the most recent foreground activity's display and read by createCameraList to pick
   * the rotation.
   */
  public static volatile int displayId;
  /**
   * Cleared when starting the service throws, which makes every later updateAllowed report false.
   */
  public static volatile boolean enabled;

  static {
    StringDecoder.decode(new byte[]{}, "");
    foregroundActivities = Collections.synchronizedMap(new WeakHashMap<>());
    displayId = 0;
  }

  private static native void nativeAllowed(long handle, boolean allowed);
  private static native boolean nativeAwaitClosed(long handle, int timeoutMs);
  private static native void nativeFailure(long handle, int code);
  private static native void nativeJpeg(long handle, long sequenceNumber, long timestampNs, int width, int height, ByteBuffer data, int size, int rotationDegrees);
  private static native void nativeYuv(long handle, long timestampNs, int width, int height, ByteBuffer y, ByteBuffer u, ByteBuffer v, int[] strides, int yRowStride, int uvRowStride, int uvPixelStride, int rotationDegrees);
  /**
   * These public wrappers only forward to the native methods, passing the handle so native code
   * can route each frame or error to its owner.
   */
  public static void yuv(long handle, long timestampNs, int width, int height, ByteBuffer y, ByteBuffer u, ByteBuffer v, int[] strides, int yRowStride, int uvRowStride, int uvPixelStride, int rotationDegrees) { nativeYuv(handle, timestampNs, width, height, y, u, v, strides, yRowStride, uvRowStride, uvPixelStride, rotationDegrees); }
  public static void failure(long handle, int code) { nativeFailure(handle, code); }
  public static void jpeg(long handle, long sequenceNumber, long timestampNs, int width, int height, ByteBuffer data, int size, int rotationDegrees) { nativeJpeg(handle, sequenceNumber, timestampNs, width, height, data, size, rotationDegrees); }

  public final Context context;
  public final long nativeHandle;
  public final CameraManager cameraManager;
  public final AppOpsManager appOps;
  public final HandlerThread handlerThread;
  public final Handler handler;
  public final CameraOpListener opListener;
  public final StateReceiver receiver = new StateReceiver(this, (byte) 1);

  public CaptureController session;
  public CaptureController pendingSession;
  public ContentInfoWrapper cameraList;
  /**
   * Mirrors the last value pushed through nativeAllowed; handleCommand rejects work with -13 while
   * it is false.
   */
  public volatile boolean allowed;
  public volatile boolean closing;
  public boolean opWatching;
  public boolean receiverRegistered;
  public volatile boolean released;

  public HostCameraManager(Context context, long nativeHandle) {
    // The application context keeps the manager from holding on to a single activity.
    this.context = context.getApplicationContext();
    this.nativeHandle = nativeHandle;
    this.cameraManager = this.context.getSystemService(CameraManager.class);
    this.appOps = this.context.getSystemService(AppOpsManager.class);
    this.handlerThread = new HandlerThread(StringDecoder.decode(new byte[]{}, ""));
    // The thread must be started before getLooper, or there is no looper to build the handler on.
    this.handlerThread.start();
    this.handler = new Handler(handlerThread.getLooper());
    this.opListener = new CameraOpListener(this);
  }
  public static void trackActivity(DisplayActivity activity, DisplayActivity key, boolean foreground) {
    if (foreground) {
      Display display = activity.getWindow().getDecorView().getDisplay();
      // The display is only known once the decor view is attached; if it is not, the previous
      // displayId is kept.
      if (display != null) displayId = display.getDisplayId();
    }
    if (foreground) {
      foregroundActivities.put(key, Boolean.TRUE);
    } else {
      foregroundActivities.remove(key);
    }
    // Each foreground change re-evaluates permission and restarts the service in the mode matching
    // the new map state.
    startDalbelixService(activity);
  }
  public static void startDalbelixService(Context context) {
    HostCameraManager manager = instance;
    if (manager != null) {
      // The allowed state is refreshed before the service is started, and without a live manager
      // nothing is started at all.
      manager.updateAllowed();
    }
    if (manager == null) return;
    Intent intent = new Intent(context, DalbelixService.class).setAction(StringDecoder.decode(new byte[]{}, ""));
    try {
      if (!foregroundActivities.isEmpty()) {
        // A foreground start is used while an activity is visible; from the background only a
        // plain start is tried.
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    } catch (RuntimeException e) {
      Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
      // Disabling and re-evaluating makes updateAllowed push false to native and post a StopTask,
      // so capture halts when the service cannot run.
      enabled = false;
      HostCameraManager current = instance;
      if (current != null) {
        current.updateAllowed();
      }
    }
  }

  public static boolean isCameraOpAllowed(Context context) {
    final AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
    if (appOps != null) {
      final int op;
      try {
        // From Android Q on, unsafeCheckOpNoThrow replaces the deprecated checkOpNoThrow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
          op = appOps.unsafeCheckOpNoThrow(StringDecoder.decode(new byte[]{}, ""), android.os.Process.myUid(), context.getPackageName());
        else
          op = appOps.checkOpNoThrow(StringDecoder.decode(new byte[]{}, ""), android.os.Process.myUid(), context.getPackageName());
      } catch (RuntimeException e) {
        Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
        return false;
      }
      // Only allowed, default and foreground modes pass; any other mode, or an exception while
      // checking, denies the camera.
      if (op != AppOpsManager.MODE_ALLOWED && op != AppOpsManager.MODE_DEFAULT && op != AppOpsManager.MODE_FOREGROUND) {
        return false;
      }
    }
    // Without an AppOpsManager the op check is skipped and treated as passing.
    return true;
  }

  public static boolean hasCameraPermission(Context context) {
    return context.checkSelfPermission(StringDecoder.decode(new byte[]{}, "")) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean canOpenCamera(Context context) {
    try {
      KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
      // Conditions short-circuit in order, so a disabled feature flag or an empty foreground map
      // avoids the permission and op lookups; a locked keyguard also blocks.
      return FeatureFlags.isEnabled(1) &&
          !foregroundActivities.isEmpty() &&
          hasCameraPermission(context) &&
          isCameraOpAllowed(context) &&
          (keyguardManager == null || !keyguardManager.isKeyguardLocked());
    } catch (RuntimeException e) {
      // Errors are logged only while a manager exists to supply the native handle, and the result
      // is false either way.
      HostCameraManager manager = instance;
      if (manager != null) {
        SessionLogger.recordError(manager.nativeHandle, StringDecoder.decode(new byte[]{}, ""), e);
      }
      return false;
    }
  }

  public final void updateAllowed() {
    // Closing or release forces false regardless of the other checks.
    final boolean nowAllowed = closing || released ? false : enabled && canOpenCamera(context);
    allowed = nowAllowed;
    nativeAllowed(nativeHandle, nowAllowed);
    // Every false result posts a StopTask, even when allowed was already false.
    if (!nowAllowed) handler.post(new StopTask(this, (byte) 2));
  }

  public static boolean awaitClosed() {
    HostCameraManager manager = instance;
    if (manager == null) return true;
    // Once closing is set, updateAllowed keeps reporting false for this manager.
    manager.closing = true;
    manager.updateAllowed();
    // Blocks up to 15 000 ms in native code; with no manager it reports true at once.
    return nativeAwaitClosed(manager.nativeHandle, 15_000);
  }

  public static void release() {
    final HostCameraManager manager = instance;
    // The instance is cleared first so static entry points that run meanwhile see no manager.
    instance = null;
    if (manager == null) return;
    manager.released = true;
    manager.allowed = false;
    nativeAllowed(manager.nativeHandle, false);
    if (manager.receiverRegistered) {
      try {
        manager.context.unregisterReceiver(manager.receiver);
      } catch (RuntimeException e) {
        Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
      } finally {
        // The flag is cleared in finally so a failed unregister is not retried.
        manager.receiverRegistered = false;
      }
    }
    if (manager.appOps != null && manager.opWatching) {
      try {
        manager.appOps.stopWatchingMode(manager.opListener);
      } catch (RuntimeException e) {
        Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
      } finally {
        manager.opWatching = false;
      }
    }
    // Teardown of session state is left to the handler thread, after any work already queued
    // there.
    manager.handler.post(new StopTask(manager, (byte) 0));
  }

  // Command 4 closes the session and never waits; others run on the handler thread with a 4 s timeout.
  public static int command(long requestId, int command, int[] args, long valueNs) {
    HostCameraManager manager = instance;
    // A close request with no manager succeeds with 0, since there is nothing to close; every
    // other command gets -13.
    if (manager == null || manager.released) return command == 4 ? 0 : -13;
    if (command == 4) {
      manager.handler.post(new CloseTask(manager, requestId, (byte) 0));
      return 0;
    }

    final CompletableFuture future = new CompletableFuture();
    manager.handler.post(new CommandTask(manager, requestId, command, args, valueNs, future, (byte) 1));
    try {
      // Waits at most 4 000 ms for handleCommand to complete the future.
      return ((Integer)future.get(4_000L, TimeUnit.MILLISECONDS)).intValue();
    } catch (Exception e) {
      // Completing the future with -110 makes handleCommand skip the task if it has not run yet;
      // if the task already finished, complete is a no-op but -110 is still returned, and the
      // session is closed.
      future.complete(Integer.valueOf(-110));
      manager.handler.post(new CloseTask(manager, requestId, (byte) 1));
      return -110;
    }
  }

  public static int[] describe() {
    HostCameraManager manager = instance;
    // With no manager, or after a 4 s wait that fails, the caller receives 538 zeros.
    if (manager == null || manager.released) return new int[538];
    final CompletableFuture future = new CompletableFuture();
    manager.handler.post(new MediaTask(manager, future, (byte) 6));
    try {
      return (int[])future.get(4_000L, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      return new int[538];
    }
  }

  // Commands: 2 opens a session, 3 starts it, 5 applies parameters, 6 captures.
  public final void handleCommand(long requestId, int command, int[] args, long valueNs, CompletableFuture future) {
    // Skips work that command already timed out and completed with -110.
    if (future.isDone()) return;
    if (!allowed || released) {
      future.complete(Integer.valueOf(-13));
      return;
    }

    final CaptureController currentSession = session;
    try {

      if (command == 2) {
        if (currentSession != null) {
          future.complete(Integer.valueOf(-16));
          return;
        }

        final CaptureController pending = pendingSession;
        // While the previous session is still closing, the open is deferred by attaching
        // PendingCommand to its close future; the caller's future stays open, so command's 4 s
        // limit still applies.
        if (pending != null && !pending.closeFuture.isDone()) {
          pending.closeFuture.whenComplete(new PendingCommand(this, requestId, command, args, valueNs, future));
          return;
        }

        ContentInfoWrapper localCameraList = cameraList;
        if (localCameraList == null) {
          // Built once and cached, so the rotation is taken from the display at that moment.
          localCameraList = createCameraList();
          cameraList = localCameraList;
        }
        final ArrayList cameras = (ArrayList) localCameraList.target;
        // Exactly eight arguments are required, args[0] being a camera index: with two cameras, 0
        // and 1 pass and 2 returns -22.
        if (args.length != 8 || args[0] < 0 || args[0] >= cameras.size()) {
          future.complete(Integer.valueOf(-22));
          return;
        }

        final CameraParams cameraParams = (CameraParams)cameras.get(args[0]);
        if (!cameraParams.isValidRequest(args[1], args[2], args[4], args[5], args[3])) {
          future.complete(Integer.valueOf(-22));
          return;
        }

        // The session is stored before open so exceptions thrown while opening reach it through
        // the requestId check below; the future goes to the controller and is not completed here.
        session = new CaptureController(this, requestId, cameraParams, args, future);
        session.open();
        return;
      }

      // Commands other than open must name the current, still-open session by its requestId.
      if (currentSession == null || currentSession.requestId != requestId || currentSession.closed) {
        future.complete(Integer.valueOf(-22));
        return;
      }

      if (command == 3) {
        currentSession.startPreview();
      } else if (command == 5) {
        currentSession.applyParams(args);
      } else if (command == 6) {
        currentSession.capture(valueNs, args);
      } else {
        future.complete(Integer.valueOf(-22));
        return;
      }
      future.complete(Integer.valueOf(0));
    } catch (CameraAccessException e) {
      // Camera-in-use and too-many-cameras reasons map to -16; every other access failure maps to
      // -5.
      final int error = e.getReason() == CameraAccessException.CAMERA_IN_USE ||
          e.getReason() == CameraAccessException.MAX_CAMERAS_IN_USE ?
          -16 : -5;
      future.complete(Integer.valueOf(error));
      final CaptureController failedSession = session;
      // A failure only tears down the session when it belongs to this request, not one opened by
      // another request.
      if (failedSession != null && failedSession.requestId == requestId) {
        failedSession.fail(error);
      }
    } catch (SecurityException e) {
      future.complete(Integer.valueOf(-13));
      final CaptureController failedSession = session;
      if (failedSession != null && failedSession.requestId == requestId) {
        failedSession.fail(-13);
      }
    } catch (RuntimeException e) {
      Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
      future.complete(Integer.valueOf(-22));
      final CaptureController failedSession = session;
      if (failedSession != null && failedSession.requestId == requestId) {
        failedSession.fail(-22);
      }
    }
  }

  public final ContentInfoWrapper createCameraList() throws CameraAccessException {
    DisplayManager displayManager = context.getSystemService(DisplayManager.class);
    Display display = displayManager == null ? null : displayManager.getDisplay(displayId);
    // Display rotation constants run from 0 to 3, so ROTATION_270 (3) gives 270 degrees; with no
    // display manager or display it is 0.
    return new ContentInfoWrapper(cameraManager, display == null ? 0 : display.getRotation() * 90);
  }

  public final void registerReceivers() {
    if (appOps != null) {
      try {
        appOps.startWatchingMode(StringDecoder.decode(new byte[]{}, ""), context.getPackageName(), opListener);
        // Set only on success, so release stops watching only what actually started.
        opWatching = true;
      } catch (RuntimeException e) {
        Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
      }
    }
    IntentFilter filter = new IntentFilter();
    filter.addAction(StringDecoder.decode(new byte[]{}, ""));
    filter.addAction(StringDecoder.decode(new byte[]{}, ""));
    filter.addAction(StringDecoder.decode(new byte[]{}, ""));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // T = 33
      // Android 13 and later take an export flag; not exported keeps other apps from sending these
      // broadcasts.
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(receiver, filter);
    }
    // Set only after registration returns, so a throwing register leaves release with nothing to
    // unregister.
    receiverRegistered = true;
  }

  public final void runSafely(String message, Runnable task) {
    try {
      // Runtime exceptions are recorded with the message appended and then swallowed, so a failing
      // task cannot throw to its caller.
      task.run();
    } catch (RuntimeException e) {
      StringBuilder builder = new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(message);
      String text = StringDecoder.decode(new byte[]{}, "", builder);
      SessionLogger.recordError(nativeHandle, text, e);
    }
  }
}
