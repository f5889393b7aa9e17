/*
 * Runs one of three jobs chosen by mode. Mode 0 lists entries owned by this app, finds the
 * processes this process started for the activity's config root, collects their descendants, and
 * posts a sorted list through DisplayActivity's main handler. Mode 1 attaches a null surface on a
 * GpuServiceConnection and clears one capability bit. Mode 2 comes from the Application
 * constructor: it resets HostAudioManager's static state for a session and registers its recording
 * callback.
 */
package unnamed;

import android.app.Application;
import android.media.AudioManager;
import android.os.Handler;
import android.os.RemoteException;
import android.system.Os;
import android.util.Log;

import com.dalbelix.app.DisplayActivity;
import com.dalbelix.app.hardware.audio.HostAudioManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public final class RuntimeTask implements Runnable {
    /**
     * 0 runs the process scan and 1 the surface detach; any other value runs audio setup, and the
     * Application constructor uses 2.
     */
    public final byte mode;
    /**
     * Capture generation in mode 0, surface sequence in mode 1, session generation otherwise.
     */
    public final long id;
    /**
     * A DisplayActivity, GpuServiceConnection or Application depending on mode; run casts it
     * without checking.
     */
    public final Object target;

    public RuntimeTask(long id, Application application) {
        this.mode = 2;
        this.id = id;
        this.target = application;
    }
    
     public RuntimeTask(Object target, long id, byte mode) { 
         this.mode = mode; 
         this.target = target; 
         this.id = id; 
     }

    @Override
    public void run() {
        byte mode = this.mode;
        long id = this.id;
        Object target = this.target;
        switch (mode) {
            case 0: {
                DisplayActivity activity = (DisplayActivity) target;
                long captureGeneration = this.id;
                File root = VmRepository.getInstance(activity).getConfigFile(activity.appId);
                // rawProcesses holds every parsed entry by pid. hostPids holds the direct children
                // of this process that run for root. fileContainerPids starts from those children
                // and grows to cover their whole subtree.
                HashMap<Integer, ProcessEntry> rawProcesses = new HashMap<>();
                HashSet<Integer> fileContainerPids = new HashSet<>();
                HashSet<Integer> hostPids = new HashSet<>();
                StringBuilder builder = new StringBuilder().append(activity.getApplicationInfo().nativeLibraryDir);
                final String key = StringDecoder.decode(new byte[]{}, "", builder);
                File[] filecontainers = new File(StringDecoder.decode(new byte[]{}, "")).listFiles();
                ArrayList<String> displayedProcesses = new ArrayList<>();
                if (filecontainers != null) {
                    boolean interrupted = false;
                    for (File filecontainer : filecontainers) {
                        // An interrupt stops the scan; the descendant search is then skipped, but
                        // an empty list is still posted.
                        if (Thread.currentThread().isInterrupted()) {
                            interrupted = true;
                            break;
                        }
                        String filecontainerNm = filecontainer.getName();
                        if (filecontainerNm.matches(StringDecoder.decode(new byte[]{}, ""))) {
                            try {
                                // Only entries owned by this app's uid are parsed. Stat failures,
                                // unparsable numbers and other errors fall into the empty catch,
                                // and that entry is skipped.
                                if (Os.stat(filecontainer.toString()).st_uid == android.os.Process.myUid()) {
                                    String proc_stat = FeatureFlags.readText(new File(filecontainer, StringDecoder.decode(new byte[]{}, "")));
                                    // The name sits inside parentheses and may itself contain ')',
                                    // so fields are found after the last ')' (char code 41).
                                    // Skipping two characters passes that ')' and one separator,
                                    // and field 1 of the rest is read as the parent pid.
                                    int endRoundPrnth = proc_stat.lastIndexOf(41);
                                    if (endRoundPrnth >= 0) {
                                        String[] proc_stat_split = proc_stat.substring(endRoundPrnth + 2).split(StringDecoder.decode(new byte[]{}, ""), 4);
                                        if (proc_stat_split.length >= 2) {
                                            ProcessEntry processEntry = new ProcessEntry();
                                            // The pid comes from the entry's own name, so a name
                                            // that is not an integer throws and the entry is
                                            // skipped.
                                            processEntry.pid = Integer.parseInt(filecontainer.getName());
                                            processEntry.parentPid = Integer.parseInt(proc_stat_split[1]);
                                            String[] comm = FeatureFlags.readText(new File(filecontainer, StringDecoder.decode(new byte[]{}, ""))).split(StringDecoder.decode(new byte[]{}, ""));
                                            // The first field of the second file is preferred as
                                            // the name. If it is empty, the text between the first
                                            // '(' and the last ')' of the stat text is used.
                                            String nameMaybe = comm.length == 0 ? "" : comm[0];
                                            processEntry.name = nameMaybe.isEmpty() ? proc_stat.substring(proc_stat.indexOf(40) + 1, endRoundPrnth) : nameMaybe;
                                            // Only the part after the last '/' (code 47) is kept;
                                            // pattern matches are then removed and the result is
                                            // capped at 128 characters.
                                            processEntry.name = processEntry.name.substring(processEntry.name.lastIndexOf(47) + 1);
                                            processEntry.name = processEntry.name.replaceAll(StringDecoder.decode(new byte[]{}, ""), "");
                                            if (processEntry.name.length() > 128) {
                                                processEntry.name = processEntry.name.substring(0, 128);
                                            }
                                            rawProcesses.put(processEntry.pid, processEntry);
                                            // A host process must be a direct child of this
                                            // process, with a first field equal to key and a
                                            // second field equal to the config root path.
                                            if (processEntry.parentPid == android.os.Process.myPid() && nameMaybe.equals(key) && comm.length > 1 && comm[1].equals(root.toString())) {
                                                hostPids.add(processEntry.pid);
                                                fileContainerPids.add(processEntry.pid);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception exception) {
                            }
                        }
                    }
                    if (!interrupted) {
                        // Collect the descendants of the host processes, at most 64 levels deep.
                        int iteration = 0;
                        while (true) {
                            if (iteration >= 64) {
                                break;
                            }
                            // Each round adds entries whose parent is already in the set, and a
                            // round that leaves the size unchanged ends the loop. For example,
                            // host 10 with child 11 and grandchild 12 is complete after at most
                            // two growing rounds, and a third round ends it.
                            int size_before = fileContainerPids.size();
                            for (ProcessEntry procCandidate : rawProcesses.values()) {
                                if (fileContainerPids.contains(procCandidate.parentPid)) {
                                    fileContainerPids.add(procCandidate.pid);
                                }
                            }
                            if (size_before == fileContainerPids.size()) {
                                break;
                            }
                            iteration++;
                        }
                        // The host processes themselves are removed, so only their descendants are
                        // listed.
                        fileContainerPids.removeAll(hostPids);
                        ArrayList<ProcessEntry> childProcesses = new ArrayList<>();
                        for (Integer pid : fileContainerPids) {
                            if (rawProcesses.containsKey(pid)) {
                                childProcesses.add(rawProcesses.get(pid));
                            }
                        }
                        // Sorting by pid gives a stable order despite HashSet iteration order.
                        childProcesses.sort(Comparator.comparingInt(entry -> entry.pid));
                        for (ProcessEntry childProcess : childProcesses) {
                            displayedProcesses.add(childProcess.pid + StringDecoder.decode(new byte[]{}, "") + childProcess.name);
                        }
                    }
                }
                // The list is posted even when the scan found nothing or was interrupted, so the
                // activity always gets a result for this generation.
                activity.mainHandler.post(new UiUpdateTask(activity, captureGeneration, displayedProcesses, (byte) 0));
                return;
            }
            case 1: {
                GpuServiceConnection connection = (GpuServiceConnection) target;
                try {
                    // Attaching null for sequence id; a false reply becomes an
                    // IllegalStateException.
                    if (!connection.remoteService.attachSurface(connection.token, id, null)) {
                        throw new IllegalStateException(StringDecoder.decode(new byte[]{}, "")
                        );
                    }
                    // -3 is ~2, so this clears only bit 1 of capabilities; for example, 7 becomes
                    // 5.
                    connection.capabilities &= -3;
                    return;
                } catch (RemoteException exception) {
                    throw new IllegalStateException(StringDecoder.decode(new byte[]{}, ""), exception);
                }
            }
            default: {
                long sessionGeneration = id;
                final Application application = (Application) target;
                Handler handler = HostAudioManager.mainHandler;
                // Setup runs only while SessionLogger reports this generation as active; otherwise
                // the task does nothing.
                if (SessionLogger.isActive(sessionGeneration)) {
                    // Focus and any earlier recording callback are released before the static
                    // fields are overwritten for the new session.
                    HostAudioManager.abandonAudioFocus();
                    HostAudioManager.unregisterRecordingCallback();
                    HostAudioManager.application = application;
                    HostAudioManager.nativeHandle = sessionGeneration;
                    // If the lookup fails, audioManager stays null, the error is recorded, and
                    // callback registration below is skipped.
                    try {
                        HostAudioManager.audioManager = (AudioManager) application.getSystemService(AudioManager.class);
                    } catch (RuntimeException exception2) {
                        HostAudioManager.audioManager = null;
                        SessionLogger.recordError(HostAudioManager.nativeHandle, StringDecoder.decode(new byte[]{}, ""), exception2);
                    }
                    HostAudioManager.focusToken = 0;
                    HostAudioManager.savedFocusToken = 0;
                    HostAudioManager.active = false;
                    HostAudioManager.captureAllowed = false;
                    HostAudioManager.sessionId = 0;
                    HostAudioManager.clientSilenced = false;
                    HostAudioManager.callbackRegistered = false;
                    AudioManager manager = HostAudioManager.audioManager;
                    if (manager != null) {
                        try {
                            manager.registerAudioRecordingCallback(HostAudioManager.recordingCallback, handler);
                            // The flag is set only after registration succeeds, so a failed
                            // attempt leaves it false.
                            HostAudioManager.callbackRegistered = true;
                        } catch (RuntimeException exception3) {
                            SessionLogger.recordError(HostAudioManager.nativeHandle, StringDecoder.decode(new byte[]{}, ""), exception3);
                            Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), exception3);
                        }
                    }
                    // Any queued copy of the capture update is removed and the update runs once
                    // now, so it sees the fresh state without a duplicate run later.
                    handler.removeCallbacks(HostAudioManager.pendingCaptureUpdate);
                    HostAudioManager.pendingCaptureUpdate.run();
                    SessionLogger.recordValue(HostAudioManager.nativeHandle, StringDecoder.decode(new byte[]{}, ""), HostAudioManager.audioManager == null ? StringDecoder.decode(new byte[]{}, "") : StringDecoder.decode(new byte[]{}, "")
                        );
                }
                return;
            }
        }
    }
}
