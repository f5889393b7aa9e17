/*
 * run reads the app list for vmName. accept stores that result in the page's detailCache under the
 * same name and redraws the list through the adapter.
 */
package unnamed;

import java.util.ArrayList;

/** Reads the running guest's apps for the VM list's shortcut titles, then shows them if the runtime is still the same. */
public final class PageLoadTask implements ProgressCallback, TaskResultCallback {
    public final VmListPage page;
    public final RuntimeManager runtime;
    public final long generation;
    public final String vmName;

    public PageLoadTask(VmListPage page, RuntimeManager runtime, long generation, String vmName) {
        this.page = page;
        this.runtime = runtime;
        this.generation = generation;
        this.vmName = vmName;
    }

    @Override
    public Object run() throws Exception {
        return AppInstaller.reloadApps(page.activity, vmName);
    }

    @Override
    public void accept(Object result) {
        // The result is dropped if the page is destroyed, if the runtime generation has moved on
        // since the task was made, or if the result is not an ArrayList, as with null.
        if (page.destroyed || runtime.generation.get() != generation || !(result instanceof ArrayList)) {
            return;
        }
        page.detailCache.put(vmName, result);
        page.adapter.notifyDataSetChanged();
    }
}
