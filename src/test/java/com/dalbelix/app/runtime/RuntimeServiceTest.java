/*
 * Drives the runtime service through Robolectric's service controller and RuntimeManager's stop
 * path, then sends an ordered broadcast to the app's own receiver. Each test checks one outcome:
 * the service stopping itself, the start branch failing at the catalog, the status codes of a
 * stop, and the result code and data of the broadcast reply.
 */
package com.dalbelix.app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalbelix.app.x86_64.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.RuntimeManager;
import unnamed.VmRepository;

/** Start, stop and the HDC endpoint, through the service, RuntimeManager and the receiver. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeServiceTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Both singletons are cleared so every test builds a fresh RuntimeManager and a fresh
        // catalog.
        RuntimeManager.instance = null;
        VmRepository.instance = null;
    }

    @Test
    public void hiddenActionTakesTheStopBranchAndTheServiceEnds() {
        // Every action the app sends is hidden and reads "", the stop action's value.
        Intent intent = new Intent(context, DalbelixService.class).setAction("");
        // create() runs only onCreate. startCommand then delivers the intent with start id 1.
        ServiceController<DalbelixService> controller = Robolectric.buildService(DalbelixService.class, intent).create();
        controller.startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void startWithoutActionReachesTheCatalog() {
        Intent intent = new Intent(context, DalbelixService.class);
        ServiceController<DalbelixService> controller = Robolectric.buildService(DalbelixService.class, intent).create();
        // The start branch picks the selected VM; the catalog cannot be built with the hidden values.
        assertThrows(IllegalStateException.class, () -> controller.startCommand(0, 1));
    }

    @Test
    public void stopRunsTheShutdownStepsAndEndsNotBusy() throws Exception {
        RuntimeManager runtime = RuntimeManager.getInstance(context);
        // The stopping status and the busy flag are already set when stopRuntime returns, before
        // any queued work has run.
        runtime.stopRuntime(null);
        assertEquals(R.string.runtime_stopping, runtime.statusCode);
        assertTrue(runtime.busy);
        // get() returns only once the executor has run this empty task. The assertions below rely
        // on the queued stop work having finished by then.
        runtime.executor.submit(() -> { }).get();
        // Stopped, then the selection is cleared in the catalog, which cannot load: the stop is reported failed.
        assertEquals(R.string.runtime_stop_failed, runtime.statusCode);
        assertFalse(runtime.busy);
    }

    @Test
    public void hdcReceiverAnswersThatNoEndpointRuns() {
        // The action and the target package are both the app's package name, which addresses the
        // app's own receiver.
        Intent intent = new Intent(context.getPackageName()).setPackage(context.getPackageName());
        // -2 is none of RESULT_OK, RESULT_CANCELED or RESULT_FIRST_USER, so if the result receiver
        // never ran the code check fails.
        int[] code = {-2};
        String[] data = {null};
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                code[0] = getResultCode();
                data[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, null, null);
        // Idling the main looper delivers the broadcast to the app's receiver and then to the
        // result receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_FIRST_USER, code[0]);
        assertEquals("", data[0]);
    }
}
