/*
 * Finds the port of the hdc server started by the active runtime, and confirms that the recorded
 * process is still the one this app launched before anyone uses it. findRunningPort and
 * readRunningState each capture RuntimeManager's activeLaunch, then read a small record file under
 * the canonical path from getConfigFile through readFileLimited. Afterwards they check the runtime
 * state again, so a relaunch or stop in between gives null. readRunningState also checks the
 * recorded pid against files in a directory named from that pid: the owner uid, the start value, a
 * name line and a path marker. getStartErrorMessage and buildStatusString turn these results into
 * text, and moveStateFiles handles two fixed entries in a directory.
 */
package unnamed;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.dalbelix.app.x86_64.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/** Resolves hdc server endpoints of the active runtime and checks that the recorded process
    is still the one owned by this app before its endpoint is used. */
public abstract class EndpointResolver {
    static { StringDecoder.decode(new byte[]{}, ""); StringDecoder.decode(new byte[]{}, ""); }

    /** Reads at most maxBytes bytes without following symlinks; fails if the file is longer. */
    public static String readFileLimited(File f, int maxBytes, boolean requireRegularFile)
            throws ErrnoException, IOException {
        // 0x80000 is O_CLOEXEC
        try (FileInputStream fis = new FileInputStream(Os.open(f.toPath().toString(), OsConstants.O_RDONLY
                | OsConstants.O_NOFOLLOW | 0x80000, 0))) {
            // fstat runs on the descriptor that is already open, so it checks the file that was
            // actually opened rather than a path that could be swapped afterwards.
            if (requireRegularFile && !OsConstants.S_ISREG(Os.fstat(fis.getFD()).st_mode))
                throw new IOException(StringDecoder.decode(new byte[]{}, ""));
            // One byte past the limit is allocated so that overflow can be detected. With maxBytes
            // 128, a 129-byte file fills all 129 slots and is rejected below, while a 128-byte
            // file reaches end of stream with total 128.
            byte[] b = new byte[maxBytes + 1];
            int total = 0, n;
            // read returns -1 at end of stream, and short reads keep adding up until the buffer is
            // full.
            while (total < b.length && (n = fis.read(b, total, b.length - total)) > 0)
                total += n;
            if (total > maxBytes) throw new IOException(
                    StringDecoder.decode(new byte[]{}, ""));
            // Only the bytes actually read are decoded, so an empty file gives an empty string.
            return new String(b, 0, total, StandardCharsets.UTF_8);
        }
    }

    public static ParsedEntry findRunningPort(Context context, String targetVmName) {
        RuntimeManager runtime = RuntimeManager.getInstance(context);
        // launch is captured once so that the identity comparison after the read can tell whether
        // a new launch replaced it in the meantime.
        StatusRecord launch = runtime.activeLaunch;
        if (!runtime.isProcessAlive() || runtime.isStopping() || launch == null ||
                targetVmName == null || !targetVmName.equals(runtime.getActiveName()))
            return null;
        try {
            File outFile = new File(VmRepository.getInstance(context)
                    .getConfigFile(targetVmName).getCanonicalFile(),
                    StringDecoder.decode(new byte[]{}, ""));
            // If the canonical form differs, for example because the entry is a symlink, the
            // record is refused.
            if (!outFile.getCanonicalFile().equals(outFile)) return null;
            ParsedEntry parsed = ParsedEntry.parse(readFileLimited(outFile, 128, true));
            // The record's timestamp must equal the captured launch's timestamp, and the runtime
            // must still be running the same name with the same launch; otherwise the record is
            // stale.
            if (parsed.timestamp != launch.timestamp ||
                    runtime.activeLaunch != launch || !runtime.isProcessAlive() ||
                    runtime.isStopping() || !targetVmName.equals(runtime.getActiveName()))
                return null;
            return parsed;
        } catch (Exception ignored) {}
        // Any failure while resolving, reading or parsing is swallowed and treated as having no
        // endpoint.
        return null;
    }

    /** Handles two fixed files under the directory, refusing entries that are symlinked or
        not regular files. */
    public static void moveStateFiles(File canonicalSrcDir)
            throws ErrnoException, IOException {
        String[] names = {
            StringDecoder.decode(new byte[]{}, ""),
            StringDecoder.decode(new byte[]{}, "")
        };
        for (String name : names) {
            File f = new File(canonicalSrcDir.getCanonicalFile(), name);
            // Each name is resolved under the canonical directory. If the result is not already
            // canonical, the problem is reported and no further names are processed.
            if (!f.getCanonicalFile().equals(f)) {
                ErrorReporter.report(StringDecoder.decode(new byte[]{}, "")); break; }
            Path path = f.toPath();
            // A missing entry passes this check. An existing entry must itself be a regular file,
            // judged without following links, or the method reports and returns.
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) &&
                    !Files.isRegularFile(f.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                ErrorReporter.report(StringDecoder.decode(new byte[]{}, "")); return; }
            // deleteEntry is given both the directory and the entry path.
            AppResources.deleteEntry(canonicalSrcDir.toPath(), f.toPath());
        }
    }

    public static String buildStatusString(Context context, String name)
            throws ErrnoException, IOException {
        ChoreographerHolder active = readRunningState(context, name);
        // The holder's name and port fields are cast to String and StoredPort, and the text is a
        // prefix, the name, a separator and the pid.
        return new StringBuilder(StringDecoder.decode(new byte[]{}, ""))
                .append((String) active.name).append(StringDecoder.decode(new byte[]{}, ""))
                .append(((StoredPort) active.port).pid).toString();
    }

    /** Returns the start failure message for the active endpoint, or null if there is none. */
    public static String getStartErrorMessage(Context context, String name) {
        ParsedEntry record = findRunningPort(context, name);
        if (record == null) return null;
        // A record flagged portInUse gives a message that includes its port; any other record that
        // is found gives the generic failure message.
        if (record.portInUse)
            return AppResources.sAppContext.getString(R.string.hdc_start_port_occupied, new Object[]{record.port});
        return AppResources.sAppContext.getString(R.string.hdc_start_failed, new Object[0]);
    }

    public static ChoreographerHolder readRunningState(Context context, String expectedName)
            throws ErrnoException, IOException {
        RuntimeManager runtime = RuntimeManager.getInstance(context);
        StatusRecord launch = runtime.activeLaunch;
        String name = runtime.getActiveName();
        // Each rejected check below reports through ErrorReporter and returns null, while numbers
        // that cannot be parsed throw IOException instead.
        if (!runtime.isProcessAlive() || runtime.isStopping() || launch == null || name == null) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, "")); return null; }
        // A null expectedName accepts whichever name is active.
        if (expectedName != null && !expectedName.equals(name)) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, "")); return null; }
        File root = VmRepository.getInstance(context).getConfigFile(name).getCanonicalFile();
        File outFile = new File(root,
                StringDecoder.decode(new byte[]{}, ""));
        if (!outFile.getCanonicalFile().equals(outFile)) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, "")); return null; }
        String text = readFileLimited(outFile, 128, true);
        // The record must fit in 128 bytes and match a fixed pattern before it is split.
        if (text.length() > 128 || !text.matches(StringDecoder.decode(new byte[]{},
                ""))) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, "")); return null; }
        String[] f = text.trim().split(StringDecoder.decode(new byte[]{}, ""));
        int pid, port; long ts;
        StoredPort storedPort;
        try {
            // Fields are taken in the order pid, port, timestamp, and any further fields are
            // ignored.
            pid = Integer.parseInt(f[0]);
            port = Integer.parseInt(f[1]);
            ts = Long.parseLong(f[2]);
            // Reject PIDs of 1 or below and ports above 65535
            if (pid <= 1 || port > 65535) throw new NumberFormatException();
            storedPort = new StoredPort(ts, pid, port);
        } catch (NumberFormatException e) {
            throw new IOException(StringDecoder.decode(new byte[]{}, ""), e); }
        File procDir = new File(new StringBuilder(StringDecoder.decode(new byte[]{}, ""))
                .append(pid).toString());
        // The pid's directory must be owned by the uid of this process, so a process with the same
        // number under another uid is refused.
        if (Os.stat(procDir.toString()).st_uid != android.os.Process.myUid()) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, "")); return null; }
        String stat = readFileLimited(new File(procDir,
                StringDecoder.decode(new byte[]{}, "")), 4096, false);
        // Taking the text after the last ')' means a ')' or a separator inside the parenthesised
        // part cannot shift the field positions.
        int close = stat.lastIndexOf(')');
        if (close < 0) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, "")); return null; }
        String[] fs = stat.substring(close + 1).trim()
                .split(StringDecoder.decode(new byte[]{}, ""));
        long started;
        try {
            // Field 19 after the closing parenthesis is compared with the recorded start time
            if (fs.length < 20) throw new NumberFormatException();
            started = Long.parseLong(fs[19]);
            // Zero or negative start values are treated as unparsable.
            if (started <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            throw new IOException(StringDecoder.decode(new byte[]{}, ""), e); }
        // A differing value means the pid no longer identifies the process that wrote the record.
        if (started != ts) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, "")); return null; }
        // The first line must match one of the two expected values.
        String statusName = readFileLimited(new File(procDir,
                StringDecoder.decode(new byte[]{}, "")), 4096, false)
                .split(StringDecoder.decode(new byte[]{}, ""), 2)[0];
        // Only the text before the first separator is compared; split with limit 2 leaves the rest
        // of the file unsplit.
        if (!statusName.equals(StringDecoder.decode(new byte[]{}, "")) &&
                !statusName.equals(StringDecoder.decode(new byte[]{}, ""))) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, "")); return null; }
        // The third file is read up to 16384 bytes and a fixed prefix is put in front of it. The
        // canonical root path, wrapped in fixed text on both sides, must then occur in that
        // content.
        boolean markerMatch = StringDecoder.decode(new byte[]{}, "")
                .concat(readFileLimited(new File(procDir,
                StringDecoder.decode(new byte[]{}, "")), 16384, false))
                .contains(new StringBuilder(StringDecoder.decode(new byte[]{}, ""))
                .append(root).append(StringDecoder.decode(new byte[]{}, "")).toString());
        if (!markerMatch) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, "")); return null; }
        // Recheck that the runtime state did not change while the process was inspected.
        if (!runtime.isProcessAlive() || runtime.isStopping() || runtime.activeLaunch != launch ||
                !name.equals(runtime.getActiveName())) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, "")); return null; }
        // The returned holder carries the active name and the parsed StoredPort.
        return new ChoreographerHolder(name, storedPort, (byte) 16);
    }
}
