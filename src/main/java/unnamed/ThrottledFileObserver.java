/*
 * Watches one path for writes, creations, deletions and moves, and turns bursts of events into one
 * delayed refresh on the owner's handler. Each event cancels any pending refresh and reposts it
 * 150 ms later. The refresh runs only once events pause for that long.
 */
package unnamed;

import android.os.FileObserver;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ThrottledFileObserver extends FileObserver {
    public final SharedFilesPresenter owner;
    public ThrottledFileObserver(SharedFilesPresenter owner, @NonNull String path) {
        super(path, CLOSE_WRITE | MOVED_FROM | MOVED_TO | CREATE | DELETE | DELETE_SELF | MOVE_SELF);
        this.owner = owner;
    }

    @Override
    public void onEvent(int event, @Nullable String path) {
        final Runnable refreshTask = owner.activityListener;
        final Handler handler = owner.handler;
        // Events with a null path also schedule a refresh; only paths starting with the decoded
        // prefix are skipped.
        if (!(path != null
                && path.startsWith(StringDecoder.decode(new byte[]{}, "")))) {
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 150);
        }
    }
}
