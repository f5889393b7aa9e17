/*
 * Runs one of several unrelated jobs chosen by kind, and each branch casts the three Object fields
 * to its own types. Kind 0 starts an emoji font load on a given executor, kind 1 applies a port
 * typed into a dialog, and kind 2 scrolls the home list to the card with a given user id. Kind 3
 * runs a ProgressCallback and posts its result to the UI thread as a kind 4 task, which the
 * default branch hands to a TaskResultCallback.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

    public final class BackgroundTask implements Runnable {

        /**
         * Selects the branch in run(); any value other than 0 to 3 takes the default branch, which
         * is how kind 4 is handled.
         */
        public final byte kind;
        public final Object context;
        public final Object payload;
        public final Object executor;

        public BackgroundTask(Object context, Object payload, Object executor, byte kind) {
            this.kind = kind;
            this.context = context;
            this.payload = payload;
            this.executor = executor;
        }

        @Override
        public void run() {
            switch (this.kind) {
                case 0:
                    ContentInfoWrapper contentInfoWrapper = (ContentInfoWrapper) this.context;
                    AppInstaller appInstaller = (AppInstaller) this.payload;
                    ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.executor;
                    try {
                        // A null handle means no provider was found, and the thrown exception
                        // takes the same catch path as any other failure.
                        ProviderHandle providerHandle = AppInstaller.findFontProvider((Context) contentInfoWrapper.target);
                        if (providerHandle == null) {
                            throw new RuntimeException("EmojiCompat font provider not available on this device.");
                        }
                        FontRequestLoader fontRequestLoader = providerHandle.loader;
                        // The executor is assigned while holding the loader's lock, before load()
                        // is called with a callback bound to that same executor.
                        synchronized (fontRequestLoader.lock) {
                            fontRequestLoader.executor = threadPoolExecutor;
                        }
                        providerHandle.loader.load(new LoadCallback(appInstaller, threadPoolExecutor));
                        return;
                    } catch (Throwable th) {
                        // On any failure the error is reported and the executor is shut down, so
                        // it accepts no new work.
                        appInstaller.reportError(th);
                        threadPoolExecutor.shutdown();
                        return;
                    }
                case 1:
                    HdcPortPreference hdcPortPreference = (HdcPortPreference) this.context;
                    TextInputLayout textInputLayout = (TextInputLayout) this.payload;
                    EditText editText = (EditText) this.executor;
                    // The busy check comes first, so nothing is parsed or changed while the
                    // runtime is busy.
                    if (RuntimeManager.getInstance((MainActivity) hdcPortPreference.defaultSpecOrActivity).busy) {
                        textInputLayout.setError(((MainActivity) hdcPortPreference.defaultSpecOrActivity).getString(R.string.vm_busy_try_again));
                        return;
                    }
                    int parsePort;
                    try {
                        // parsePort signals bad input with IllegalArgumentException, shown as the
                        // port-range message.
                        parsePort = AppResources.parsePort(editText.getText().toString());
                    } catch (IllegalArgumentException unused) {
                        textInputLayout.setError(((MainActivity) hdcPortPreference.defaultSpecOrActivity).getString(R.string.hdc_port_range));
                        return;
                    }
                    // validate returns null when the port is acceptable, otherwise the message to
                    // show.
                    String validatePort = hdcPortPreference.validate(parsePort);
                    if (validatePort != null) {
                        textInputLayout.setError(validatePort);
                        return;
                    }
                    ((DeviceProfile) hdcPortPreference.profile).group = parsePort;
                    // Reached only after both checks pass and the port is stored in the profile's
                    // group field; a null dialog is simply not dismissed.
                    hdcPortPreference.refreshViews();
                    ActionDialog actionDialog = (ActionDialog) hdcPortPreference.portDialog;
                    if (actionDialog != null) {
                        actionDialog.dismiss();
                        return;
                    }
                    return;
                case 2:
                    VmListPage vmListPage = (VmListPage) this.context;
                    String str = (String) this.payload;
                    RecyclerView recyclerView = (RecyclerView) this.executor;
                    HomeListAdapter homeListAdapter = vmListPage.adapter;
                    // The subscription is cleared before the destroyed check, so it is dropped
                    // even when the page is gone.
                    vmListPage.subscription = null;
                    if (vmListPage.destroyed) {
                        return;
                    }
                    int i2 = 0;
                    // Linear search for the first item whose userId equals str; i2 ends as -1 when
                    // none matches, and with duplicates the earliest wins.
                    while (true) {
                        if (i2 >= ((ArrayList) homeListAdapter.items).size()) {
                            i2 = -1;
                            break;
                        } else if (str.equals(((DeviceProfile) ((ArrayList) homeListAdapter.items).get(i2)).userId)) {
                            break;
                        } else {
                            i2++;
                        }
                    }
                    if (i2 == -1) {
                        return;
                    }
                    BaseCardHolder baseCardHolder = (BaseCardHolder) recyclerView.findViewHolderForAdapterPosition(i2);
                    if (baseCardHolder == null) {
                        return;
                    }
                    View view = baseCardHolder.itemView;
                    NestedScrollView nestedScrollView = (NestedScrollView) vmListPage.rootView.findViewById(R.id.home_scroll);
                    Rect rect = new Rect();
                    view.getDrawingRect(rect);
                    // Converts the card's drawing rect into the scroll view's coordinates, so
                    // rect.top is the card's offset inside the scrolled content.
                    nestedScrollView.offsetDescendantRectToMyCoords(view, rect);
                    // Scroll so the card sits 8dp below the top edge.
                    int round = rect.top - Math.round(vmListPage.activity.getResources().getDisplayMetrics().density * 8.0f);
                    // With density 2.0 the margin is 16 px, so rect.top 500 and scrollY 100 give a
                    // scroll of 384 and the card top ends 16 px below the edge; horizontal scroll
                    // goes back to 0.
                    nestedScrollView.smoothScrollBy(0 - nestedScrollView.getScrollX(), round - nestedScrollView.getScrollY());
                    return;
                case 3:
                    MainActivity mainActivity = (MainActivity) this.context;
                    ProgressCallback progressCallback = (ProgressCallback) this.payload;
                    TaskResultCallback resultCallback = (TaskResultCallback) this.executor;
                    try {
                        // progressCallback.run() executes on the current thread, and its result
                        // rides in the executor field of the kind 4 task.
                        mainActivity.runOnUiThread(new BackgroundTask(mainActivity, resultCallback, progressCallback.run(), (byte) 4));
                        return;
                    } catch (Exception e2) {
                        // Any Exception is logged and reported on the UI thread through a
                        // MediaTask instead of the result callback.
                        Log.e(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e2);
                        mainActivity.runOnUiThread(new MediaTask(mainActivity, e2, (byte) 9));
                        return;
                    }
                default:
                    MainActivity mainActivity2 = (MainActivity) this.context;
                    TaskResultCallback callback = (TaskResultCallback) this.payload;
                    Object obj = this.executor;
                    // The result is dropped if the activity is finishing or destroyed by the time
                    // this runs.
                    if (mainActivity2.isFinishing() || mainActivity2.isDestroyed()) {
                        return;
                    }
                    callback.accept(obj);
                    return;
            }
        }
    }
