/*
 * Runs one of two jobs, chosen by the constructor used: the sensor job when sensors is set,
 * otherwise the guest-process job. The sensor job builds the catalog, stores any RuntimeException
 * in error and always counts down started, so a thread blocked on the latch wakes even after a
 * failure. The process job drains the output into the runtime log until end of stream, waits for
 * the exit code, clears the manager's process reference if it still points here, then posts
 * GuestExitTask to the manager's executor.
 */
package unnamed;

import com.dalbelix.app.hardware.sensors.HostSensorManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Two tasks under one name. For RuntimeManager (thread of the guest process): copies the process output into the
 * runtime log, waits for its exit and hands the exit code to GuestExitTask on the runtime executor. For
 * HostSensorManager (its handler thread): builds the sensor catalog, keeps a failure, and releases the starter.
 */
public final class ProcessMonitor implements Runnable {
    public final RuntimeManager manager;
    public final Process process;
    public final long generation;
    public final StatusRecord record;

    public final HostSensorManager sensors;
    public final long sessionId;
    public final AtomicReference<RuntimeException> error;
    public final CountDownLatch started;

    public ProcessMonitor(RuntimeManager manager, Process process, long generation, StatusRecord record) {
        this.manager = manager;
        this.process = process;
        this.generation = generation;
        this.record = record;
        this.sensors = null;
        this.sessionId = 0L;
        this.error = null;
        this.started = null;
    }

    public ProcessMonitor(HostSensorManager sensors, long sessionId, AtomicReference<RuntimeException> error, CountDownLatch started) {
        this.manager = null;
        this.process = null;
        this.generation = 0L;
        this.record = null;
        this.sensors = sensors;
        this.sessionId = sessionId;
        this.error = error;
        this.started = started;
    }

    @Override
    public void run() {
        if (sensors != null) {
            try {
                sensors.buildCatalog();
            } catch (RuntimeException e) {
                error.set(e);
            } finally {
                started.countDown();
            }
            return;
        }
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe; a read failure is logged as text and the exit is still awaited.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                manager.appendLog(line + "\n");
            }
        } catch (IOException e) {
            manager.appendLog(e + "\n");
        }
        int exitCode;
        while (true) {
            try {
                exitCode = process.waitFor();
                break;
            } catch (InterruptedException e) {
                // keep waiting: the exit must still be reported
            }
        }
        // Cleared under the manager's lock and only while it is still this process, so a process
        // started after this one is not forgotten.
        synchronized (manager) {
            if (manager.process == process) {
                manager.process = null;
            }
        }
        // The exit is handled on the executor rather than this thread, with the generation and the
        // record's timestamp captured at construction.
        manager.executor.execute(new GuestExitTask(manager, generation, record.timestamp, exitCode));
    }
}
