/*
 * Loads the VM catalog through its singleton getter and checks that a failed load throws and
 * caches nothing.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The VM catalog loads as far as the hidden values let it. */
@RunWith(RobolectricTestRunner.class)
public class VmCatalogTest {

    @Test
    public void catalogLoadStopsAtTheHiddenValues() {
        Context context = RuntimeEnvironment.getApplication();
        VmRepository.instance = null;
        // The hidden legacy directory name is the files dir itself, so loading migrates a legacy VM; its save fails
        // on the hidden values (display table, id patterns, loopback address) and the catalog is not built.
        assertThrows(IllegalStateException.class, () -> VmRepository.getInstance(context));
        // Because the failed load leaves the instance null, a later getInstance call attempts the
        // load again instead of returning a partly built catalog.
        assertNull(VmRepository.instance);
    }
}
