/*
 * Serves as both halves of a background job: run reads the cached app list for the profile's user
 * off the main thread, and accept stores a copy in the host's detail cache under that user id,
 * then refreshes the adapter.
 */
package unnamed;

import java.util.List;

/** Fills a VM card's shortcut titles with the guest's apps as last read for that VM. */
public final class RuntimeCallback implements ProgressCallback, TaskResultCallback {
    public final RuntimeCardHolder card;
    public final DeviceProfile profile;

    public RuntimeCallback(RuntimeCardHolder card, DeviceProfile profile) {
        this.card = card;
        this.profile = profile;
    }

    @Override
    public Object run() {
        return AppInstaller.cachedApps(profile.userId);
    }

    @Override
    public void accept(Object result) {
        // Nothing is stored if the host was destroyed in the meantime or no cached list exists.
        if (card.host.destroyed || result == null) {
            return;
        }
        card.host.detailCache.put(profile.userId, new java.util.ArrayList<>((List<?>) result));
        card.host.adapter.notifyDataSetChanged();
    }
}
