/*
 * Covers two entry points. One shows that building a quick launch panel fails once the VM catalog
 * cannot load. The other shows that the package scan view model accepts one folder import, shows
 * the scanning status, and refuses a second import for the same id while the first is queued.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Quick launch and package install, as far as the hidden values and the absent guest let them run. */
@RunWith(RobolectricTestRunner.class)
public class QuickLaunchInstallTest {

    @Test
    public void quickLaunchPanelStopsAtTheCatalog() {
        // Clearing the catalog singleton makes the panel trigger a fresh catalog load.
        VmRepository.instance = null;
        // get() without setup() runs no lifecycle callbacks; the panel only needs the activity
        // reference.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // The panel looks the VM up in the catalog, which the hidden values keep from loading.
        assertThrows(IllegalStateException.class, () -> new QuickLaunchPanel(activity, "1"));
    }

    @Test
    public void folderImportShowsScanningAndTakesOneAtATime() {
        Application app = RuntimeEnvironment.getApplication();
        PackageScanViewModel model = new PackageScanViewModel(app);
        Uri folder = Uri.parse("content://com.example.none/tree/1");
        // queueImport returns true and sets the status to scanning as soon as the import is
        // queued, even though the tree URI points at no real provider.
        assertTrue(model.queueImport("1", folder, true));
        assertEquals(app.getString(R.string.package_scanning), model.statusData.getValue());
        // A second request for id "1" while the first is queued is refused.
        assertFalse(model.queueImport("1", folder, true));
        // onCleared is called directly so the model's pending work ends with the test.
        model.onCleared();
    }
}
