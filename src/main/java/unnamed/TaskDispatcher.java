/*
 * Runs one of many small deferred jobs as a Runnable, chosen by an opcode byte and applied to a
 * single target object. The target's type depends on the opcode and is cast in that opcode's
 * branch. A dispatcher is built once with its target and opcode and then handed to a Handler, a
 * View post, a Choreographer callback or an executor. The branches cover Activity recreation, one
 * spring-animation frame, UI adjustments, lifecycle events, background refreshes and emoji font
 * loading. Branches share no state through the dispatcher; each reads and writes only fields of
 * its own target.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.Trace;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructUtsname;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontsContractCompat;
import androidx.core.widget.NestedScrollView;
import androidx.emoji2.text.MetadataRepo;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.google.android.material.appbar.AppBarLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.dalbelix.app.DisplayActivity;
import com.dalbelix.app.hardware.ProxyConfigWriter;
import com.dalbelix.app.hardware.sensors.HostSensorManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;

/**
 * Immutable pairing of a target with a branch selector. The same instance can be posted
 * repeatedly, as the animation branch does for every frame.
 */
public final class TaskDispatcher implements Runnable {

    /**
     * Selects the branch in run(); values 0 to 24 have their own cases and any other value falls
     * to the default branch.
     */
    public final byte opcode;
    /**
     * Object the selected branch acts on; passing a target whose class does not match the opcode
     * makes run() throw ClassCastException.
     */
    public final Object target;

    public TaskDispatcher(Object target, byte opcode) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
    public final void run() {
        // Each case casts target to the type it expects and returns on its own, so no branch falls
        // through into another.
        switch (opcode) {
            case 0:
                // 通过反射重建 Activity，失败时退回到普通的 recreate()
                Activity activity = (Activity) target;
                boolean recreated = false;
                // A finishing Activity is left alone: the branch returns without recreating it.
                if (!activity.isFinishing()) {
                    Handler handler = ReflectionCache.handler;
                    Method recreateMethod = ReflectionCache.requestRelaunchMethod;
                    int version = Build.VERSION.SDK_INT;
                    // On API 28 and later the plain recreate() is used and no reflection is
                    // attempted.
                    if(version >= 28) { 
                        activity.recreate();
                    } else {

                        // This loop runs once; each break leaves it early and falls through to the
                        // plain recreate() below it.
                        do {
                            // On API 26 and 27 the reflective relaunch method is required, so if
                            // it was not cached the plain recreate() is used instead.
                            if(version == 26 || version == 27) {
                                if(recreateMethod == null) {
                                    break;
                                }
                            }

                            // The reflective path is tried only if one of the cached stop methods
                            // exists; otherwise recreated stays false and the fallback runs.
                            if(ReflectionCache.performStopWithReasonMethod != null || ReflectionCache.performStopMethod != null) {
                                try {
                                    Object token = ReflectionCache.tokenField.get(activity);
                                    // A null token or a null main-thread object means there is
                                    // nothing to relaunch through, so the fallback recreate() is
                                    // used.
                                    if(token == null) {
                                        recreated = false;
                                    }else {
                                        Object instance = ReflectionCache.mainThreadField.get(activity);
                                        if(instance == null) {
                                            recreated = false;
                                        }else {
                                            Application app = activity.getApplication();
                                            ActivityLifecycleTracker tracker = new ActivityLifecycleTracker(activity);
                                            app.registerActivityLifecycleCallbacks(tracker);
                                            // The tracker is registered and its token-bound
                                            // DeferredTask is posted before the relaunch is
                                            // requested, so it is queued ahead of whatever the
                                            // relaunch itself posts.
                                            handler.post(new DeferredTask((byte)1, tracker, token, false));
                                            boolean isApi26Or27 = version == 26 || version == 27;
                                            try {
                                                if(isApi26Or27) {
                                                    // Asks the main-thread object to relaunch the
                                                    // Activity identified by its token, passing null,
                                                    // zero and false for every other argument.
                                                    recreateMethod.invoke(
                                                            instance, token,
                                                            null,
                                                            null,
                                                            0,
                                                            false,
                                                            null,
                                                            null,
                                                            false,
                                                            false
                                                    );
                                                }else {
                                                    activity.recreate();
                                                }
                                                recreated = true;
                                            }finally {
                                                // 无论成功与否都注销生命周期监听
                                                handler.post((new DeferredTask((byte)2, app, tracker, false)));
                                            }
                                        }
                                    }
                                }catch(Throwable throwable) {
                                    // Any failure in the reflective path, including from reading
                                    // the fields or from invoke, routes to the plain recreate()
                                    // fallback.
                                    recreated = false;
                                }
                            }
                            if(recreated) return;
                            break;
                        }while(true);
                        activity.recreate();
                    }
                    return;
                }
                return;
            case 1:
                // 逐帧推进弹簧动画
                FrameAnimator l = (FrameAnimator) ((FrameAnimator) target).driver.animators;
                long now = SystemClock.uptimeMillis();
                ArrayList animators = l.animators;
                
                long frameTime = SystemClock.uptimeMillis();
                for(int i = 0; i < animators.size(); i++){
                    AnimatedValue animated = (AnimatedValue)animators.get(i);
                    if(animated == null){
                        continue;
                    }
                    // An entry in lastFrames holds the time an animator may start; until that time
                    // passes the animator is skipped for this frame, after that the entry is
                    // dropped.
                    Long lastFrameTime = (Long) l.lastFrames.get(animated);
                    if(lastFrameTime != null){
                        if(lastFrameTime >= frameTime){
                            continue;
                        }
                        l.lastFrames.remove(animated);
                    }
                    // A zero lastFrameTime marks the first frame: the time is recorded and the
                    // current value is reported without advancing the spring.
                    if(animated.lastFrameTime == 0L) {
                        animated.lastFrameTime = now;
                        animated.onStep(animated.value);
                    }else {
                        long dt = now - animated.lastFrameTime;
                        animated.lastFrameTime = now;

                        // Elapsed time is divided by the global duration scale, so 16 ms at a
                        // scale of 0.5 advances the spring by 32 ms.
                        float scale = FrameAnimator.instance().frameScale;
                        if(scale == 0.0F) {
                            // A scale of zero turns the step into a very large time, which carries
                            // the spring to its end in one frame.
                            dt = Integer.MAX_VALUE;
                        }else {
                            dt = (long)((float)dt / scale);
                        }
                        boolean settled;
                        // When started is set the animator jumps straight to its final position,
                        // applying any pending target first, and counts as settled.
                        if(animated.started) {
                            if(animated.pendingTarget != Float.MAX_VALUE) {
                                animated.spring.finalPosition = (double)animated.pendingTarget;
                                animated.pendingTarget = Float.MAX_VALUE;
                            }
                            animated.value = (float)animated.spring.finalPosition;
                            animated.velocity = 0.0F;
                            animated.started = false;
                            settled = true;
                        }else {
                            SpringModel spring = animated.spring;
                            float startValue = animated.value;
                            float startVelocity = animated.velocity;
                            float newValue;
                            // Float.MAX_VALUE in pendingTarget means no new target is waiting.
                            if(animated.pendingTarget != Float.MAX_VALUE) {
                                // 目标改变时分两半步推进，第二步使用新的目标位置
                                long halfDt = dt / 2L;
                                // With a new target, the step is split: a 16 ms frame runs 8 ms
                                // toward the old target, then 8 ms from that result toward the new
                                // one.
                                SpringState state = spring.step(startValue, startVelocity, halfDt);
                                SpringModel targetSpring = animated.spring;
                                targetSpring.finalPosition = animated.pendingTarget;
                                animated.pendingTarget = Float.MAX_VALUE;
                                SpringState next = targetSpring.step(state.position, state.velocity, halfDt);
                                newValue = next.position;
                                animated.value = newValue;
                                animated.velocity = next.velocity;
                            }else {
                                SpringState state = spring.step(startValue, startVelocity, dt);
                                newValue = state.position;
                                animated.value = newValue;
                                animated.velocity = state.velocity;
                            }
                            // Both bounds are applied so an overshooting spring cannot report
                            // infinity.
                            newValue = Math.max(newValue, -Float.MAX_VALUE);
                            animated.value = newValue;
                            newValue = Math.min(newValue, Float.MAX_VALUE);
                            animated.value = newValue;
                            float velocity = animated.velocity;
                            SpringModel restSpring = animated.spring;
                            // Settling needs both speed and distance inside their thresholds; the
                            // value is then snapped exactly onto the final position.
                            if(Math.abs(velocity) < restSpring.velocityThreshold
                                    && Math.abs(newValue - (float)restSpring.finalPosition) < restSpring.valueThreshold) {
                                animated.value = (float)animated.spring.finalPosition;
                                animated.velocity = 0.0F;
                                settled = true;
                            }else {
                                settled = false;
                            }
                        }
                        animated.value = Math.min(animated.value, Float.MAX_VALUE);
                        animated.value = Math.max(animated.value, -Float.MAX_VALUE);
                        animated.onStep(animated.value);
                       
                        if(settled) {
                            ArrayList listeners = animated.listeners;
                            animated.running = false;
                            FrameAnimator instance = FrameAnimator.instance();
                            // The slot is nulled rather than removed so the loop's indices stay
                            // valid; the list is compacted after the loop when dirty is set.
                            instance.lastFrames.remove(animated);
                            ArrayList animators2 = instance.animators;
                            int index = animators2.indexOf(animated);
                            if(index >= 0) {
                                animators2.set(index, null);
                                instance.dirty = true;
                            }
                            // Resetting lastFrameTime makes a later restart take the first-frame
                            // path instead of computing a step from a stale time.
                            animated.lastFrameTime = 0L;
                            animated.done = false;
                            for(int j = 0;j < listeners.size();j++) {
                                if(listeners.get(j) != null) {
                                    ProgressView progressView = ((ProgressView.EndListener)listeners.get(j)).view;
                                    // Only views whose progress drawable is at level 10000, the
                                    // highest drawable level, are handled when the animation ends.
                                    if(progressView.getProgressDrawable() != null && progressView.getProgressDrawable().getLevel() == 10000) { 
                                        ProgressRunnable delayed = progressView.delayedRunnable;
                                        // A hidden view only has its pending hide callback
                                        // removed; a visible one gets its delayed runnable
                                        // rescheduled below.
                                        if(progressView.getVisibility() != View.VISIBLE) {
                                            progressView.removeCallbacks(progressView.hidePending);
                                        }else {
                                            progressView.removeCallbacks(delayed);
                                            // 保证进度条至少显示 minShowTime
                                            long shownFor = SystemClock.uptimeMillis() - progressView.shownAt;
                                            long minShowTime = progressView.minShowTime;
                                            
                                            // With shownAt 100 ms ago and minShowTime 500 ms, the
                                            // delayed runnable is posted after 400 ms; after 500
                                            // ms or more it runs at once.
                                            if(shownFor >= minShowTime) {
                                                delayed.run();
                                            }else {
                                                progressView.postDelayed(delayed, minShowTime - shownFor);
                                            }
                                        }
                                    }
                                }
                            }
                            // Null listeners are removed from the back so removals do not shift
                            // the indices still to be checked.
                            for(int j = listeners.size() - 1;j >= 0;j--) {
                                if(listeners.get(j) == null) {
                                    listeners.remove(j);
                                }
                            }
                        }
                    }
                }
                if(l.dirty) {
                    for(int i1 = animators.size() - 1;i1 >= 0;i1--) {
                        if(animators.get(i1) == null) {
                            animators.remove(i1);
                        }
                    }
                    // Once no animators remain on API 33 and later, the duration-scale listener is
                    // unregistered and its holder cleared.
                    if(animators.size() == 0 && Build.VERSION.SDK_INT >= 33) {
                        ChoreographerHolder choreographerHolder = l.holder;
                        ValueAnimator.unregisterDurationScaleChangeListener((AnimatorScaleListener)choreographerHolder.value);
                        choreographerHolder.value = null;
                    }
                    l.dirty = false;
                }
                // A new frame callback is posted only while animators remain, so the frame loop
                // stops by itself when the last one settles.
                if(animators.size() > 0) {
                    // 仍有动画时预约下一帧
                    ChoreographerHolder frameHolder = l.choreographerHolder;
                    TaskDispatcher frameTask = l.dispatcher;
                    ((Choreographer)frameHolder.value).postFrameCallback(new FrameCallback(frameTask));
                }
                return;
            case 2:
                CarouselLayoutManager carousel = (CarouselLayoutManager) target;
                // Sets the alignment to the value it already has, which re-runs the setter's work
                // with the current alignment.
                carousel.setCarouselAlignment(carousel.getCarouselAlignment());
                return;
            case 3:
                ((AppBarLayout) target).setExpanded(true);
                return;
            case 4:
                PendingRunnable pendingRunnable = ((PendingRunnable) target);
                Runnable runnable = pendingRunnable.runnable;
                // The runnable runs at most once: the reference is cleared after it returns, so a
                // repeat post does nothing. If it throws, the reference is kept.
                if (pendingRunnable.runnable != null){
                    runnable.run();
                    pendingRunnable.runnable = null;
                }
                return;
            case 5:
                LifecycleDialog.callSuperOnBackPressed((LifecycleDialog) target);
                return;
            case 6:
                ((TouchGestureTracker) target).shutdown();
                return;
            case 7:
                DisplayActivity displayActivity = (DisplayActivity) target;
                try {
                    // Failures are logged and passed, with the exception, to a task run on the UI
                    // thread, so nothing propagates out of this runnable.
                    AppInstaller.launchApp(displayActivity, displayActivity.appId, displayActivity.secondaryAppId);
                    return;
                } catch (Exception e) {
                    Log.e(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
                    displayActivity.runOnUiThread(new MediaTask(displayActivity, e, (byte) 3));
                    return;
                }
            case 8:
                ExposedDropdownEndIconDelegate delegate = (ExposedDropdownEndIconDelegate) target;
                boolean isPopupShowing = delegate.autoCompleteTextView.isPopupShowing();
                // Copies the popup's actual showing state into the delegate, and ignoreTouch
                // follows the same value.
                delegate.setDropdownOpen(isPopupShowing);
                delegate.ignoreTouch = isPopupShowing;
                return;
            case 9:
                DeviceCheckHelper helper = (DeviceCheckHelper) target;
                try {
                    // The finally block runs whether or not building the items throws, so
                    // checkPending is always cleared and the refresh time always recorded.
                    helper.statusItems.postValue(helper.buildStatusItems());
                    return;
                } finally {
                    // The pending flag and refresh time are updated under the helper's lock, which
                    // other code can use to read them consistently.
                    synchronized (helper) {
                        helper.checkPending = false;
                        helper.lastRefreshTime = SystemClock.elapsedRealtime();
                    }
                }
            case 10:
                FormState formState = (FormState) target;
                TutorialDialogViews scrollTarget = formState.binding;
                if (scrollTarget != null) {
                    // Scrolls only when both the online-help option is selected and the question
                    // is visible.
                    if (!formState.onlineHelpSelected || !formState.questionVisible) {
                        return;
                    }
                    NestedScrollView current = scrollTarget.contentScroll;
                    int top = scrollTarget.questionInput.getTop();
                    int scrollX = current.getScrollX();
                    int scrollX2 = 0 - scrollX;
                    int scrollY = current.getScrollY();
                    // Moves scrollX back to 0 and brings the question input's top to the viewport
                    // top; with top 600 and scrollY 200 it scrolls down by 400.
                    current.smoothScrollBy(scrollX2, top - scrollY);
                }
                return;
            case 11:
                loadEmojiFont();
                return;
            case 12:
                ((HandlerThread) target).quitSafely();
                return;
            case 13:
                CaptureController capture = (CaptureController) target;
                // Readers are closed before the future completes, so anything waiting on the
                // future resumes with the readers already shut.
                capture.closeReaders();
                capture.closeFuture.complete(null);
                return;
            case 14:
                ((ImageReader) target).close();
                return;
            case 15:
                StringBuilder builder = (StringBuilder) target;
                // Appends the kernel release, the machine architecture and the memory page size as
                // three fields on the caller's builder.
                StructUtsname uname = Os.uname();
                FeatureFlags.appendField(builder, StringDecoder.decode(new byte[]{}, ""), uname.release);
                FeatureFlags.appendField(builder, StringDecoder.decode(new byte[]{}, ""), uname.machine);
                FeatureFlags.appendField(builder, StringDecoder.decode(new byte[]{}, ""), Os.sysconf(OsConstants._SC_PAGESIZE));
                return;
            case 16:
                ProxyConfigWriter writer = (ProxyConfigWriter) target;
                // The scheduled flag is cleared before updating, so a change arriving during
                // update() can schedule another run.
                writer.scheduled.set(false);
                try {
                    writer.update();
                    return;
                } catch (Exception e) {
                    SessionLogger.recordError(writer.errorReportId, StringDecoder.decode(new byte[]{}, ""), e);
                    Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e);
                    return;
                }
            case 17:
                HostSensorManager manager = (HostSensorManager) target;
                manager.pollSensors();
                return;
            case 18:
                CapabilityGuideController controller = (CapabilityGuideController) target;
                // Advances only while the controller is not released, the skip flag is set and no
                // fragment with the given tag is showing; the flag is cleared first so the step is
                // taken once.
                if (!controller.released && controller.skipPrompt && controller.activity.getSupportFragmentManager().findFragmentByTag(StringDecoder.decode(new byte[]{}, "")) == null) {
                    controller.skipPrompt = false;
                    controller.advance();
                    return;
                }
                return;
            case 19:
                MaterialButton button = (MaterialButton) target;
                button.refreshDrawableState();
                return;
            case 20:
                LifecycleDispatcher dispatcher = (LifecycleDispatcher) target;
                LifecycleRegistry registry = dispatcher.lifecycleRegistry;
                // Pause is dispatched only when no component is resumed; pendingPause records that
                // it happened.
                if (dispatcher.resumedCount == 0) {
                    dispatcher.pendingPause = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                // Stop follows only when nothing is started and a pause was dispatched, and
                // stopDispatched records it.
                if (dispatcher.startedCount == 0 && dispatcher.pendingPause) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    dispatcher.stopDispatched = true;
                    return;
                }
                return;
            case 21:
                SharedFilesPresenter presenter = (SharedFilesPresenter) target;
                if (!presenter.closing) {
                    presenter.refreshTitleAndState();
                    return;
                }
                return;
            case 22:
                BehaviorHolder behavior = (BehaviorHolder) target;
                byte state = behavior.settlingState;
                // Only state 2 is reset to 0; other states are left unchanged.
                if (state == 2 && state != 0) {
                    behavior.settlingState = 0;
                    return;
                }
                return;
            case 23:               
                TextInputLayout layout = (TextInputLayout) target;
                // Requests a new layout pass for the field's edit text.
                layout.getEditText().requestLayout();
                return;
            case 24:
                // 读取并保存启动结果，然后回到主线程处理
                AppForegroundTracker appForegroundTracker = (AppForegroundTracker) target;
                ConfigRecord bootResult;
                long elapsed = 0L;
                try {
                    // Fetches the settings text, parses it and stores the serialized record
                    // together with the current wall-clock time.
                    bootResult = ConfigRecord.parse(appForegroundTracker.settingsSource.fetchText());
                    long time = System.currentTimeMillis();
                    elapsed = SystemClock.elapsedRealtime();
                    // commit() writes synchronously and returns false on failure, which is turned
                    // into an exception so the result is discarded as null.
                    if (!appForegroundTracker.prefs.edit().putString(StringDecoder.decode(new byte[]{5, 1, 34, 82, 61, 15, 71, 68, 45, 28, 61, 10, 42}, ""), bootResult.serialize()).putLong(StringDecoder.decode(new byte[]{85, 44, 38, 8, 25, 95, 69, 16, 12, 12, 88, 95, 87, 43, 5, 15, 87, 39, 23, 15, 4}, ""), time).commit()) {
                        throw new IOException(StringDecoder.decode(new byte[]{54, 15, 93, 40, 87, 19, 25, 50, 61, 11, 62, 16, 10, 48, 76, 59, 5, 10, 82, 50, 93, 71, 90, 45, 54, 31, 36, 30, 12, 54, 13, 58, 28, 1, 93}, ""));
                    }
                } catch (Exception e3) {
                    Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e3);
                    bootResult = null;
                }
                // The result is posted to the main thread even on failure; it is then null, and
                // elapsed is 0 if fetching or parsing failed, or already set if only the commit
                // failed.
                appForegroundTracker.mainHandler.post(new UiUpdateTask(appForegroundTracker, bootResult, elapsed));
                return;
            default:
                ((VmEditorFragment) this.target).styleToggleButtons();
                return;
        }
    }

    /**
     * Loads the emoji font for a FontRequestLoader target and reports the metadata or the failure
     * to the loader's callback. Each path that gets past the first check ends with
     * loader.finish().
     */
    private final void loadEmojiFont() {
        FontRequestLoader loader = (FontRequestLoader) this.target;
        synchronized (loader.lock) {
            // A null callback means there is no one to notify, so no fetch is started.
            if (loader.callback == null) {
                return;
            }
        }
        try {
            FontsContractCompat.FontInfo result = loader.fetchFonts();
            int resultCode = result.getResultCode();
            if (resultCode == 2) {
                synchronized (loader.lock) {
                }
            }
            // Any result code other than 0 is treated as failure and reported through the catch
            // block below with the code in the message.
            if (resultCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
            }
            MetadataRepo create;
            try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                FeatureFlags.beginSection("TypefaceCompat.createFromFontInfo");
                Typeface typeface;
                try {
                    typeface = TypefaceCompat.createFromFontInfo(loader.context, null, new FontsContractCompat.FontInfo[]{result}, 0);
                } finally {
                    Trace.endSection();
                }
                // The font file is mapped read-only for the metadata; a missing mapping or
                // typeface fails the load.
                MappedByteBuffer mapUriReadOnly = AppResources.mapFile(loader.context, result.getUri());
                if (mapUriReadOnly == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    create = MetadataRepo.create(typeface, mapUriReadOnly);
                } catch (Throwable th) {
                    Trace.endSection();
                    throw th;
                }
                Trace.endSection();
            } catch (Throwable th) {
                Trace.endSection();
                throw th;
            }
            Trace.endSection();
            // The callback is read again under the lock because it may have been cleared while the
            // font was loading; a cleared callback gets no notification.
            synchronized (loader.lock) {
                AppInstaller callback = loader.callback;
                if (callback != null) {
                    callback.onLoaded(create);
                }
            }
            loader.finish();
        } catch (Throwable th) {
            synchronized (loader.lock) {
                AppInstaller callback = loader.callback;
                if (callback != null) {
                    callback.onFailed(th);
                }
            }
            loader.finish();
        }
    }
}
