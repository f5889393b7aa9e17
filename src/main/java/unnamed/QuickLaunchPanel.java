/*
 * A page that lists the apps of one VM, filtered by a search string and sorted by a comparator
 * built from the VM's profile, plus a static helper that sends a package file from a content URI
 * to the guest for installation. The constructor inflates the layout, wires the back button,
 * search box and list, then shows the loading state and starts a background load. refresh starts a
 * further load only when nothing is loading, needsRefresh is false, the guest is running and this
 * VM is the active runtime. rebuildList alone rebuilds the adapter contents and the loading and
 * empty views from apps, searchQuery and loading, and after close both it and refresh do nothing.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.apps.GuestControl;
import com.dalbelix.app.x86_64.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class QuickLaunchPanel implements Page {
    public final HomeListAdapter appsAdapter = new HomeListAdapter(this);
    public final MainActivity activity;
    public final String vmId;
    public final View rootView;
    public ArrayList apps = new ArrayList();
    public boolean loading;
    public boolean closed;
    public boolean needsRefresh;
    /**
     * rebuildList matches this with contains against lowercased fields, so the initial empty query
     * keeps every entry.
     */
    public String searchQuery = "";

    public QuickLaunchPanel(MainActivity activity, String vmId) {
        this.activity = activity;
        this.vmId = vmId;
        View inflate = activity.getLayoutInflater().inflate(R.layout.fragment_quick_launch, activity.navHostContainer, false);
        rootView = inflate;
        inflate.findViewById(R.id.back).setOnClickListener(new NavigationClickListener(activity, (byte) 2));
        DeviceProfile vm = VmRepository.getInstance(activity).getVm(vmId);
        ((TextView) inflate.findViewById(R.id.quick_launch_vm_name)).setText(vm != null ? vm.displayName : "");
        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.apps_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(appsAdapter);
        ((TextInputEditText) inflate.findViewById(R.id.search_input)).addTextChangedListener(new TextChangeListener(this, (byte) 2));
        // loading is set before the first rebuild, so the spinner shows and the empty-state text
        // stays hidden until the load finishes.
        loading = true;
        rebuildList();
        activity.runInBackground(new AppLaunchTask(this, false), new AppLaunchTask(this, false));
    }

    public static void installPackageFromUri(Context context, String vmId, Uri uri, long generation) throws IOException, JSONException {
        // The guest is checked here and again just before the request, after the file has been
        // inspected.
        AppInstaller.checkGuestRunning(context, vmId);
        String fileNameFromUri = null;
        // The name is read from the first column of the first row, and the cursor is closed on
        // both paths, with any close failure attached as suppressed.
        Cursor query = context.getContentResolver().query(uri, new String[]{StringDecoder.decode(new byte[0], "")}, null, null, null);
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    fileNameFromUri = query.getString(0);
                }
                query.close();
            } catch (Throwable th) {
                try {
                    query.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        }
        // Fallbacks run in order: the URI's last path segment, then a decoded default.
        if (fileNameFromUri == null) {
            fileNameFromUri = uri.getLastPathSegment();
        }
        if (fileNameFromUri == null) {
            fileNameFromUri = StringDecoder.decode(new byte[0], "");
        }
        String displayName = fileNameFromUri.replaceAll(StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], ""));
        DocumentsHelper.validateName(displayName);
        // The extension check ignores case because the name is lowercased with Locale.ROOT first.
        String lowerCase = displayName.toLowerCase(Locale.ROOT);
        if (!lowerCase.endsWith(StringDecoder.decode(new byte[0], "")) && !lowerCase.endsWith(StringDecoder.decode(new byte[0], ""))) {
            throw new ResourceException(R.string.select_guest_package, new Object[0]);
        }
        try {
            ParcelFileDescriptor openFileDescriptor = context.getContentResolver().openFileDescriptor(uri, StringDecoder.decode(new byte[0], ""));
            try {
                if (openFileDescriptor == null) {
                    throw new ResourceException(R.string.install_error_read, new Object[0]);
                }
                long statSize = openFileDescriptor.getStatSize();
                // Empty files are rejected, and so are files over 2147483648 bytes (2 GiB); a file
                // of exactly 2 GiB passes.
                if (statSize == 0) {
                    throw new ResourceException(R.string.install_error_empty, new Object[0]);
                }
                if (statSize > 2147483648L) {
                    throw new ResourceException(R.string.install_error_size, new Object[0]);
                }
                // The runtime must not have restarted since the caller checked it
                if (RuntimeManager.getInstance(context).generation.get() != generation) {
                    throw new ResourceException(R.string.start_first, new Object[0]);
                }
                AppInstaller.checkGuestRunning(context, vmId);
                // The guest receives a JSON request that carries displayName together with the
                // descriptor's raw fd, with 300000 passed as the timeout argument.
                GuestControl.request(new JSONObject().put(StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], "")).put(StringDecoder.decode(new byte[0], ""), displayName), openFileDescriptor.getFd(), 300000);
            } catch (Throwable th3) {
                // On failure the descriptor is closed with suppression; on success it is closed
                // after this block.
                if (openFileDescriptor != null) {
                    try {
                        openFileDescriptor.close();
                    } catch (Throwable th4) {
                        th3.addSuppressed(th4);
                    }
                }
                throw th3;
            }
            openFileDescriptor.close();
        } catch (FileNotFoundException | SecurityException unused) {
            throw new ResourceException(R.string.install_error_read, new Object[0]);
        }
        try {
            // Failures here are only logged, so an installation that already went through is not
            // reported as failed.
            AppInstaller.cleanup(context, vmId);
        } catch (Exception e) {
            Log.w(StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], ""), e);
        }
    }

    public final void rebuildList() {
        if (closed) {
            return;
        }
        HomeListAdapter appsAdapter = this.appsAdapter;
        ArrayList arrayList = new ArrayList();
        // Each rebuild gives the adapter a new list instead of clearing the old one.
        appsAdapter.items = arrayList;
        for (Object obj : apps) {
            RecordEntry recordEntry = (RecordEntry) obj;
            // An entry is kept when either its payload or its namespace contains the query.
            if (recordEntry.payload.toLowerCase(Locale.ROOT).contains(searchQuery) || recordEntry.namespace.toLowerCase(Locale.ROOT).contains(searchQuery)) {
                ((ArrayList) appsAdapter.items).add(recordEntry);
            }
        }
        DeviceProfile vm = VmRepository.getInstance(activity).getVm(vmId);
        if (vm != null) {
            ((ArrayList) appsAdapter.items).sort(new DeviceComparator(vm, (byte) 0));
        }
        appsAdapter.notifyDataSetChanged();
        rootView.findViewById(R.id.loading).setVisibility(loading ? View.VISIBLE : View.GONE);
        TextView textView = (TextView) rootView.findViewById(R.id.empty_state);
        // The empty state shows only when not loading and nothing matched; its text tells apart no
        // apps at all from no match for the query.
        textView.setVisibility((loading || !((ArrayList) appsAdapter.items).isEmpty()) ? View.GONE : View.VISIBLE);
        textView.setText(apps.isEmpty() ? R.string.quick_launch_empty : R.string.quick_launch_no_match);
    }

    @Override
    public final void refresh() {
        if (closed) {
            return;
        }
        // A disconnected guest clears needsRefresh, so a later refresh can start a new load.
        if (!GuestControl.connected) {
            needsRefresh = false;
        }
        // Any of these conditions means no new load, only a re-render of the current state.
        if (loading || needsRefresh || !GuestControl.running || !vmId.equals(RuntimeManager.getInstance(activity).getActiveName())) {
            rebuildList();
        } else if (!loading && !closed) {
            // Marked before starting, so later refresh calls only re-render instead of starting a
            // second load.
            needsRefresh = true;
            loading = true;
            rebuildList();
            activity.runInBackground(new AppLaunchTask(this, true), new AppLaunchTask(this, true));
        }
    }

    @Override
    public final View getView() {
        return rootView;
    }

    @Override
    public final void close() {
        // Only the flag is set; work already running can still finish, and rebuildList then
        // ignores it.
        closed = true;
    }
}
