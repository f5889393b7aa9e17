/*
 * Wraps one object in `target` and implements many unrelated callback interfaces for it: camera
 * selection, ContentInfo building, window insets, emoji filtering, cascading menus, dialog
 * fragments, adapters and background startup. The `kind` byte records which constructor ran, and
 * most instance methods cast `target` to the one type they expect, so a method called on a wrapper
 * of another kind throws ClassCastException. The camera path runs the CameraManager constructor
 * first, which uses `selectFpsRange`-style helpers through CameraParams, and then `packRanges`
 * flattens the chosen cameras into one int array. ContentInfo flows from a kind-13 builder wrapper
 * through `build()` into a kind-14 wrapper that answers the getters.
 */
package unnamed;

import android.content.ClipData;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.SubMenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigationrail.NavigationRailView;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Every interface is implemented on one class, so which methods are usable depends only on the
 * runtime type of `target` chosen by the constructor.
 */
public class ContentInfoWrapper implements
        MenuItemCallback,
        MenuModeCallback,
        MenuHoverListener,
        InsetsCallback,
        ContentInfoSource,
        ValueObserver,
        EmojiMatchCallback,
        MetadataLoader,
        ValueChangeListener,
        IndexChangeListener,
        StateChangeListener,
        ContentInfoBuilder {
    /**
     * Set once per constructor (0, 7, 8, 9, 13, 14, 16, 17, 19, or any value through the generic
     * constructor); `toString`, `attach` and `onItemSelected` branch on it.
     */
    public final byte kind;
    /**
     * The single wrapped object; it is final, so a wrapper keeps one role for its whole life.
     */
    public final Object target;

    /**
     * 枚举可用的后置和前置摄像头，构建 CameraParams 列表。
     * 每个方向最多选一个设备（优先按 ID 字典序取第一个）。
     */
    public ContentInfoWrapper(CameraManager cameraManager, int i) throws CameraAccessException {
        // Kind 9 marks a camera list: `target` is an ArrayList of CameraParams that `packRanges`
        // later reads.
        this.kind = (byte) 9;
        this.target = new ArrayList<>();

        String[] cameraIdList = cameraManager.getCameraIdList();
        // Sorting makes the first qualifying id for each facing follow string order, e.g. "0",
        // "1", "10", "2".
        java.util.Arrays.sort(cameraIdList);

        // Back is tried before front, so if a back camera qualifies it gets index 0 and a front
        // one index 1; at most one is added per facing, two in total.
        int[] facings = {CameraCharacteristics.LENS_FACING_BACK, // 1
                CameraCharacteristics.LENS_FACING_FRONT // 0
        };
        for (int facing : facings) {
            for (String cameraId : cameraIdList) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                // A missing LENS_FACING becomes -1, which matches neither facing, so such devices
                // are skipped.
                int facingVal = characteristics.get(CameraCharacteristics.LENS_FACING) != null
                        ? characteristics.get(CameraCharacteristics.LENS_FACING)
                        : -1;
                if (facingVal == facing) {
                    // 仅选用具备 BACKWARD_COMPATIBLE 能力的设备
                    int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    if (!hasCapability(capabilities, 0 /* BACKWARD_COMPATIBLE */)) {
                        continue;
                    }
                    // The list size at this moment becomes the camera's index (0 for the first
                    // added, 1 for the second); `i` is passed through unchanged.
                    CameraParams cameraParams =
                            new CameraParams(cameraId, characteristics, ((ArrayList) this.target).size(), i);
                    // A device with an empty size list is not added and the loop goes on to the
                    // next id with the same facing; `break` runs only after an add.
                    if (!cameraParams.primarySizes.isEmpty() && !cameraParams.secondarySizes.isEmpty()) {
                        ((ArrayList) this.target).add(cameraParams);
                        break; // 每方向只取第一个合格设备
                    }
                }
            }
        }
    }

    /**
     * Linear scan; a null array counts as lacking every capability.
     */
    public static boolean hasCapability(int[] capabilities, int target) {
        if (capabilities == null) return false;
        for (int c : capabilities) {
            if (c == target) return true;
        }
        return false;
    }

    private final void handleEvent(MenuBuilder menuBuilder) {
    }

    /**
     * 从相机支持的 TARGET_FPS_RANGES 中选出包含目标帧率、且上限不超过 30 的最窄范围；
     * 若没有，则选上限不超过目标帧率和 30 的范围中上限最大的一个。
     */
    public static Range selectFpsRange(CameraCharacteristics characteristics, int targetFps) {
        Range range;
        Range[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // Null ranges skip both passes and return null; null is also returned when no range fits
        // either pass.
        if (ranges != null) {
            range = null;
            for (Range candidate : ranges) {
                if (((Integer) candidate.getLower()).intValue() >= 1
                        && ((Integer) candidate.getUpper()).intValue() <= 30
                        && candidate.contains(Integer.valueOf(targetFps))) {
                    // Among ranges that contain the target, lower ≥ 1 and upper ≤ 30, the smallest
                    // upper wins and ties go to the larger lower; e.g. target 24 with [15,15],
                    // [15,30], [30,30], [7,30] picks [15,30] over [7,30].
                    if (range == null
                            || ((Integer) candidate.getUpper()).intValue() < ((Integer) range.getUpper()).intValue()
                            || (((Integer) candidate.getUpper()).equals(range.getUpper())
                            && ((Integer) candidate.getLower()).intValue() > ((Integer) range.getLower()).intValue())) {
                        range = candidate;
                    }
                }
            }
        } else {
            range = null;
        }
        // Fallback only when the first pass found nothing: e.g. target 60 with the same ranges, no
        // range contains 60, so the highest upper ≤ min(60, 30) is taken.
        if (range == null && ranges != null) {
            int length = ranges.length;
            int index = 0;
            while (index < length) {
                Range candidate = ranges[index];
                // The strict `>` keeps the earliest range among equal uppers: [15,15] is replaced
                // by [15,30], and later [30,30] and [7,30] do not replace it.
                if (((Integer) candidate.getLower()).intValue() > 0
                        && ((Integer) candidate.getUpper()).intValue() <= targetFps
                        && ((Integer) candidate.getUpper()).intValue() <= 30
                        && (range == null || ((Integer) candidate.getUpper()).intValue() > ((Integer) range.getUpper()).intValue())) {
                    range = candidate;
                }
                index++;
            }
        }
        return range;
    }

    /**
     * Filters the map's sizes for `format`, sorts them by descending SizeArea key then ascending
     * SizeWidth key, and returns at most 32.
     */
    public static ArrayList selectOutputSizes(StreamConfigurationMap streamConfigurationMap, int format, long maxPixels) {
        ArrayList arrayList = new ArrayList();
        // A null map or no sizes for the format gives an empty list.
        Size[] outputSizes = streamConfigurationMap == null ? null : streamConfigurationMap.getOutputSizes(format);
        if (outputSizes != null) {
            for (Size size : outputSizes) {
                int width = size.getWidth();
                int height = size.getHeight();
                // Each side must be 2 to 8192 and even; 1920x1080 passes, 1921x1080 does not.
                if (width >= 2 && height >= 2 && width <= 8192 && height <= 8192) {
                    if ((width & 1) == 0 && (height & 1) == 0) {
                        // The product is taken as long before comparing; with maxPixels 2,073,600,
                        // 1920x1080 stays and 2560x1440 is dropped, and for YUV_420_888 each side
                        // must also be ≤ 1920, so 2048x1536 is dropped even under the cap.
                        if ((long) width * height <= maxPixels
                                && (format != ImageFormat.YUV_420_888
                                || (width <= 1920 && height <= 1920))) {
                            arrayList.add(size);
                        }
                    }
                }
            }
        }
        arrayList.sort(Comparator.comparingLong(new SizeArea((byte) 0)).reversed().thenComparingInt(new SizeWidth((byte) 0)));
        // Copying the sublist returns an independent list rather than a view of the sorted one.
        return new ArrayList(arrayList.subList(0, Math.min(32, arrayList.size())));
    }

    @Override
    public WindowInsetsCompat applyInsetPadding(View view, WindowInsetsCompat windowInsets, PaddingInsets padding) {
        // `target` must be a NavigationRailView; padding is added only while the rail fits system
        // windows, and the end padding is never changed here.
        Insets systemBarInsets = windowInsets.getInsets(519);
        Insets cutoutInsets = windowInsets.getInsets(128);
        NavigationRailView navigationRailView = (NavigationRailView) target;
        if (navigationRailView.getFitsSystemWindows()) {
            padding.top += systemBarInsets.top;
        }
        if (navigationRailView.getFitsSystemWindows()) {
            padding.bottom += systemBarInsets.bottom;
        }
        boolean applyStart = navigationRailView.getFitsSystemWindows();
        if (applyStart) {
            // Layout direction 1 is right-to-left, so start is the right edge; e.g. a left bar
            // inset of 0 with a left cutout of 80 adds 80 to start.
            if (view.getLayoutDirection() == 1) {
                padding.start += Math.max(systemBarInsets.right, cutoutInsets.right);
            } else {
                padding.start += Math.max(systemBarInsets.left, cutoutInsets.left);
            }
        }
        // The adjusted values are applied to the view and the insets are returned as received, not
        // consumed.
        view.setPaddingRelative(padding.start, padding.top, padding.end, padding.bottom);
        return windowInsets;
    }

    @Override
    public Object unwrap() {
        return this;
    }

    @Override
    public ContentInfoCompat build() {
        // `target` must be a ContentInfo.Builder (kind 13); the result is wrapped as kind 14, so
        // the getters work on that new wrapper, not on this one.
        return new ContentInfoCompat(new ContentInfoWrapper(((ContentInfo.Builder) this.target).build()));
    }

    @Override
    public void setLinkUri(Uri uri) {
        // Like `setFlags` and `setExtras`, this changes the builder and only affects ContentInfo
        // objects built afterwards.
        ContentInfoApi.setLinkUri((ContentInfo.Builder) this.target, uri);
    }

    @Override
    public boolean onFilterMatch(CharSequence charSequence, int start, int end, EmojiMetadata metadata) {
        // `target` holds the string to exclude; a different span returns true, and an equal one is
        // tagged and returns false.
        if (!TextUtils.equals(charSequence.subSequence(start, end), (String) target)) {
            return true;
        }
        // 标记为排除项
        metadata.flags = (metadata.flags & 3) | 4;
        return false;
    }

    @Override
    public ClipData getClip() {
        // These three getters need a ContentInfo `target`, which only the kind-14 constructor
        // gives.
        return ((ContentInfo) target).getClip();
    }

    @Override
    public int getFlags() {
        return ((ContentInfo) target).getFlags();
    }

    @Override
    public int getSource() {
        return ((ContentInfo) target).getSource();
    }

    public boolean onRequest(int i, int i2, Bundle bundle) {
        return false;
    }

    public int[] packRanges(boolean z) {
        // Layout: [0] camera count, [1] the flag, then 268 ints per camera from index 2; 538 = 2 +
        // 2×268 fits the at most two cameras the constructor adds, the second filling 270 to 537.
        int[] iArr = new int[538];
        ArrayList arrayList = (ArrayList) this.target;
        iArr[0] = arrayList.size();
        iArr[1] = z ? 1 : 0;
        for (int i = 0; i < arrayList.size(); i++) {
            // Each CameraParams must supply at least 268 packed ints or arraycopy throws.
            System.arraycopy(((CameraParams) arrayList.get(i)).packedParams, 0, iArr, i * 268 + 2, 268);
        }
        return iArr;
    }

    @Override
    public android.view.ContentInfo getContentInfo() {
        return (ContentInfo) target;
    }

    public NodeInfo findFragmentById(int i) {
        return null;
    }

    @Override
    public void scheduleAt(MenuBuilder menuBuilder, MenuItem menuItem) {
        CascadingPopup popup = (CascadingPopup) target;
        Handler handler = popup.subMenuHoverHandler;
        ShowingMenuInfo nextInfo = null;
        // All pending hover tasks are cleared first, even when the menu is not found below.
        handler.removeCallbacksAndMessages(null);
        ArrayList showingMenus = popup.showingMenus;
        int size = showingMenus.size();
        int index = 0;
        while (true) {
            if (index >= size) {
                index = -1;
                break;
            } else if (menuBuilder == ((ShowingMenuInfo) showingMenus.get(index)).menu) {
                break;
            } else {
                index++;
            }
        }
        // A menu that is not showing gets no new task.
        if (index == -1) {
            return;
        }
        int nextIndex = index + 1;
        if (nextIndex < showingMenus.size()) {
            // The task gets the menu shown after this one, or null when this menu is the last.
            nextInfo = (ShowingMenuInfo) showingMenus.get(nextIndex);
        }
        // The menu is the message token, so `cancelPending` for the same menu can remove this task
        // before its 200 ms delay ends.
        handler.postAtTime(new SubMenuHoverTask(this, nextInfo, menuItem, menuBuilder), menuBuilder, SystemClock.uptimeMillis() + 200);
    }

    public NodeInfo findFragmentByTag(int i) {
        return null;
    }

    @Override
    public void onValueChanged(int i, float value) {
    }

    @Override
    public void setFlags(int flags) {
        ContentInfoApi.setFlags((ContentInfo.Builder) target, flags);
    }

    @Override
    public void setExtras(Bundle bundle) {
        ContentInfoApi.setExtras((ContentInfo.Builder) target, bundle);
    }

    public void onRangeChanged(int positionStart, int itemCount) {
        ((RecyclerAdapterBase) target).notifyItemRangeChanged(positionStart, itemCount);
    }

    @Override
    public String toString() {
        // Only kind 14 prints its ContentInfo; every other kind uses Object's form.
        switch (this.kind) {
            case 14:
                return "ContentInfoCompat{" + ((ContentInfo) this.target) + "}";
            default:
                return super.toString();
        }
    }

    public void dispatchUpdate() {
        ((UpdateHost) this.target).listener.onUpdate();
    }

    @Override
    public boolean onEventForward(MenuBuilder menuBuilder) {
        PopupMenuPresenter presenter = (PopupMenuPresenter) target;
        // The presenter's own root menu is not forwarded; any other menu must be a SubMenuBuilder
        // or the cast throws.
        if (menuBuilder == presenter.menu) {
            return false;
        }
        presenter.openSubMenuId = ((SubMenuBuilder) menuBuilder).getItem().getItemId();
        MenuItemCallback callback = presenter.callback;
        // Returns false when no callback is set.
        return callback != null && callback.onEventForward(menuBuilder);
    }

    @Override
    public void checkFragmentView(Object value) {
        LifecycleOwner viewOwner = (LifecycleOwner) value;
        DialogFragment fragment = (DialogFragment) this.target;
        // Only acts when an owner is given and the fragment shows as a dialog; a missing view then
        // throws instead of leaving the dialog empty.
        if (viewOwner != null && fragment.getShowsDialog()) {
            View view = fragment.getView();
            if (view == null) {
                throw new IllegalStateException("Fragment " + fragment + " did not return a View from onCreateView() or this was called before onCreateView().");
            }
            if (fragment.getDialog() != null) {
                fragment.getDialog().setContentView(view);
            }
        }
    }

    @Override
    public void initializeAsync(AppInstaller loaderCallback) {
        NamedThreadFactory threadFactory = new NamedThreadFactory("EmojiCompatInitializer");
        LinkedBlockingDeque<Runnable> linkedBlockingDeque = new LinkedBlockingDeque<>();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // At most one thread, no core threads and an unbounded queue, so extra tasks wait in
        // order; with core timeout on, the idle thread ends after 15 seconds.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 15, timeUnit, linkedBlockingDeque, threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        threadPoolExecutor.execute(new BackgroundTask(this, loaderCallback, threadPoolExecutor, (byte) 0));
    }

    @Override
    public void cancelPending(MenuBuilder menuBuilder, MenuItem menuItem) {
        ((CascadingPopup) this.target).subMenuHoverHandler.removeCallbacksAndMessages(menuBuilder);
    }

    @Override
    public void attach(MenuBuilder menuBuilder) {
        // Both branches return, so attaching does nothing for any kind.
        switch (this.kind) {
            case 2:
                // The action menu view tells its own menu callback; nothing to add here.
                return;
            default:
                return;
        }
    }

    @Override
    public void onVisibilityChanged(MenuBuilder menuBuilder, boolean allClosing) {
        // Closing a submenu also closes its root menu, passing false, before the callback is told.
        if (menuBuilder instanceof SubMenuBuilder) {
            ((SubMenuBuilder) menuBuilder).getRootMenu().close(false);
        }
        MenuItemCallback callback = ((PopupMenuPresenter) this.target).callback;
        if (callback != null) {
            callback.onVisibilityChanged(menuBuilder, allClosing);
        }
    }

    @Override
    public boolean onItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        byte variant = this.kind;
        boolean handled = false;
        // Every kind other than 2 needs a NavigationHost `target` whose listener, if set, is a
        // MainNavigationListener; the method returns false in every case.
        if (variant != 2) {
            NavigationHost navigationHost = (NavigationHost) this.target;
            Object listener = navigationHost.itemSelectedListener;
            if (listener != null) {
                MainActivity activity = ((MainNavigationListener) listener).activity;
                // The destination is chosen by whether the item is homeFragment, with null as the
                // second argument.
                activity.navigateTo(menuItem.getItemId() == R.id.homeFragment ? StringDecoder.decode(new byte[]{}, "") : StringDecoder.decode(new byte[]{}, ""), null);
            }
            return false;
        } else {
            // The action menu view hands the item to the toolbar's own listener (the editor's save).
            return handled;
        }
    }

    @Override
    public void onIndexChanged(int i) {
    }

    @Override
    public void onStateChanged(int i) {
    }

    public ContentInfoWrapper(BottomSheetBehavior behavior) {
        // Kind 8 wraps the behavior, and a BehaviorCallback is constructed with this wrapper.
        this.kind = (byte) 8;
        this.target = behavior;
        new BehaviorCallback(this, (byte) 1);
    }

    public ContentInfoWrapper(ClipData clipData, int source) {
        this.kind = (byte) 13;
        // Kind 13 holds a ContentInfo.Builder that the setters and `build` use.
        this.target = ContentInfoApi.newBuilder(clipData, source);
    }

    public ContentInfoWrapper(ContentInfo contentInfo) {
        this.kind = (byte) 14;
        // `getClass()` throws NullPointerException on a null info, so a null one fails here rather
        // than later.
        contentInfo.getClass();
        this.target = contentInfo;
    }

    public ContentInfoWrapper(Context context) {
        this.kind = (byte) 16;
        // Keeps the application context instead of the context passed in.
        this.target = context.getApplicationContext();
    }

    public ContentInfoWrapper(EditText editText) {
        this.kind = (byte) 17;
        this.target = new EditTextHelper(editText, (byte) 10);
    }

    public ContentInfoWrapper() {
        this.kind = (byte) 0;
        this.target = new WrapperHolder(this);
    }

    public ContentInfoWrapper(TextView textView) {
        this.kind = (byte) 19;
        this.target = new TextViewHelper(textView);
    }

    public ContentInfoWrapper(Executor executor, ExecutorListener executorListener) {
        this.kind = (byte) 7;
        this.target = executor;
    }

    public ContentInfoWrapper(Object target, byte kind) {
        // Generic form for kinds that have no own constructor, such as 2, which `attach` and
        // `onItemSelected` check.
        this.kind = kind;
        this.target = target;
    }
}
