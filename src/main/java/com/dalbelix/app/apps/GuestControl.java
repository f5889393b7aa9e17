/*
 * All state is static and volatile and is shared by callers, the reader thread and the main
 * thread. start, stop and closeEventSocket synchronize on the class. start() always ends the
 * previous session first, then records the socket path and the session id and launches one daemon
 * reader. stop() zeroes sessionId; the reader loop compares that field with the id it captured, so
 * a replaced session's thread winds down by itself. request() never touches the reader's socket
 * and may be called from any thread, but it refuses while connected is false.
 */
package com.dalbelix.app.apps;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ControlException;
import unnamed.GuestMessageHandler;
import unnamed.MessageListener;

/**
 * The control channel to the guest's agent, a local socket in the VM root. A reader thread keeps one connection open
 * for the guest's messages (one JSON object a line) and posts each to the main thread as a GuestMessageHandler of its
 * session; when the connection ends it posts a disconnect and tries again. A request opens its own connection, sends
 * one JSON line (with a file descriptor when {@code fd >= 0}) and reads one JSON line as the answer. Without a
 * connected guest a request fails with ControlException.
 */
public final class GuestControl {
    /**
     * File name of the socket inside the VM root; start() joins it to vmRoot, and both the reader
     * and request() dial that path.
     */
    public static final String SOCKET_NAME = "guest-control";

    /**
     * stop() clears both flags. The reader posts a disconnect only while connected is true, and
     * request() refuses to dial while it is false.
     */
    public static volatile boolean running;
    public static volatile boolean connected;
    /**
     * Nonzero only while a session is live and 0 after stop(). Each reader thread keeps looping
     * only while this still equals the id it was started with.
     */
    public static volatile long sessionId;
    public static volatile Context appContext;
    public static volatile File socketFile;
    /**
     * A copy-on-write list, so listeners can be added or removed while another thread is iterating
     * it.
     */
    public static final CopyOnWriteArrayList<MessageListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Guarded by the class lock and holds only the current session's thread, so stop() can
     * interrupt exactly that one.
     */
    private static Thread reader;
    /**
     * The reader's live connection, kept so that stop() can close it; interrupting a thread does
     * not by itself end a blocking stream read.
     */
    private static LocalSocket eventSocket;
    private static Handler mainHandler;

    private GuestControl() {
    }

    /** A new runtime session begins in the VM's root; messages of older sessions are ignored from now on. */
    public static synchronized void start(Context context, File vmRoot, long session) {
        // Both methods lock the same class monitor, and Java monitors are reentrant. So this call
        // completes the teardown before the new path and id are published, and two readers never
        // run for different sessions.
        stop();
        // Stores the application context rather than the caller's context, which may be an
        // activity with a shorter life.
        appContext = context.getApplicationContext();
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        File file = new File(vmRoot, SOCKET_NAME);
        socketFile = file;
        // Set before the thread starts, so the reader's first loop check already sees its own
        // session as current.
        sessionId = session;
        Thread thread = new Thread(() -> readMessages(file, session), "GuestControl-" + session);
        thread.setDaemon(true);
        reader = thread;
        thread.start();
    }

    /** Ends the session: the reader stops, the flags fall back, requests fail. */
    public static synchronized void stop() {
        // Zeroing the id first makes the reader's loop condition and its post-connect check treat
        // this session as over, even if the interrupt below arrives late.
        sessionId = 0;
        running = false;
        connected = false;
        Thread thread = reader;
        reader = null;
        if (thread != null) {
            // The interrupt ends the reader's 500 ms sleep at once; closing the event socket is
            // what breaks a read in progress.
            thread.interrupt();
        }
        closeEventSocket();
    }

    /**
     * Takes the field and nulls it before closing, so a second call finds nothing and never closes
     * the same socket twice.
     */
    private static synchronized void closeEventSocket() {
        LocalSocket socket = eventSocket;
        eventSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Each pass connects, registers the socket, and forwards lines until end of stream or an
     * error. It then posts a disconnect if the guest had been connected, sleeps and retries. When
     * no agent is listening, connect fails at once, so the thread tries about twice a second until
     * the session ends.
     */
    private static void readMessages(File file, long session) {
        while (sessionId == session && !Thread.currentThread().isInterrupted()) {
            LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress(file.getPath(), LocalSocketAddress.Namespace.FILESYSTEM));
                // Checked under the same lock stop() takes. If stop() ran between connect and
                // here, the socket is closed and the thread quits instead of storing a connection
                // that stop() has already passed over.
                synchronized (GuestControl.class) {
                    if (sessionId != session) {
                        socket.close();
                        return;
                    }
                    eventSocket = socket;
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    // Lines are posted as UTF-8 bytes with the flag true and the captured session.
                    // The handler runs them on the main thread in arrival order.
                    mainHandler.post(new GuestMessageHandler(line.getBytes(StandardCharsets.UTF_8), true, session));
                }
            } catch (IOException | RuntimeException e) {
                // no agent listening yet, or the connection broke
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            // Example: an agent that never answered leaves connected false, so repeated failed
            // connects produce no disconnect messages; only a drop after a real connection posts
            // the "{}" payload with flag false.
            if (connected && sessionId == session) {
                mainHandler.post(new GuestMessageHandler("{}".getBytes(StandardCharsets.UTF_8), false, session));
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                // stop() interrupts the thread, which lands here during the sleep and ends it
                // without another attempt.
                return;
            }
        }
    }

    /** Sends one request (with a file descriptor when {@code fd >= 0}) and waits up to {@code timeoutMs} for the reply. */
    public static JSONObject request(JSONObject request, int fd, int timeoutMs) throws ControlException {
        // Read once into a local, so a concurrent start() cannot switch the path between the check
        // and the connect.
        File file = socketFile;
        if (!connected || file == null) {
            throw new ControlException("guest not connected");
        }
        // Each request uses its own short connection, closed by try-with-resources, so it never
        // interleaves with the reader's message stream.
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress(file.getPath(), LocalSocketAddress.Namespace.FILESYSTEM));
            // Bounds how long the reply read below may block; a read that fails ends up as a
            // ControlException.
            socket.setSoTimeout(timeoutMs);
            // fromFd duplicates the descriptor, so closing 'sent' below closes only the copy and
            // the caller keeps ownership of fd.
            ParcelFileDescriptor sent = fd >= 0 ? ParcelFileDescriptor.fromFd(fd) : null;
            try {
                if (sent != null) {
                    // Descriptors set here travel as ancillary data with the next write, so this
                    // must come before out.write.
                    socket.setFileDescriptorsForSend(new FileDescriptor[]{sent.getFileDescriptor()});
                }
                OutputStream out = socket.getOutputStream();
                // The newline ends the request, matching the one-JSON-object-per-line framing used
                // in both directions.
                out.write((request.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } finally {
                if (sent != null) {
                    // Closed in finally once the write is done, so the duplicate is released even
                    // when the write throws.
                    sent.close();
                }
            }
            // Only the first line is read as the answer; anything the guest sends after it is
            // ignored.
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (reply == null) {
                throw new ControlException("guest closed the channel without an answer");
            }
            return new JSONObject(reply);
        } catch (IOException | JSONException e) {
            // A ControlException arriving here, such as the no-answer failure above, is rethrown
            // unchanged. Every other failure, including a reply that is not a JSON object, is
            // wrapped with its cause kept.
            if (e instanceof ControlException) {
                throw (ControlException) e;
            }
            ControlException failure = new ControlException(e.toString());
            failure.initCause(e);
            throw failure;
        }
    }
}
