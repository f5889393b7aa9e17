/*
 * Writes a small text file under a base directory that records the device's primary locale tag and
 * a matched time-zone id. It does nothing if any path in zoneFiles already exists there. install
 * checks those paths through resolveSafe, derives the tag from the first configured locale, and
 * matches the default zone against lines read in findZoneId. It then creates missing directories,
 * writes through a synced temporary file that replaces the target, and passes a string built from
 * the tag and zone to the callback. install is synchronized on the class, so the existence check
 * and the write of one call cannot interleave with another call's.
 */
package unnamed;

import android.content.Context;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;
import android.os.LocaleList;
import android.system.ErrnoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

public abstract class ZoneInfoInstaller {
    public static final String[] zoneFiles;

    static {
        StringDecoder.decode(new byte[0], "");
        StringDecoder.decode(new byte[0], "");
        zoneFiles = new String[]{StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], "")};
    }

    /**
     * Returns zoneId itself if it is listed, otherwise its ICU canonical id if that is listed.
     * Failing both, it returns the first listed line whose canonical id equals zoneId's. It
     * reports an error and returns null if the list exceeds 65536 bytes, zoneId has no canonical
     * id, or nothing matches.
     */
    public static String findZoneId(Path baseDir, String zoneId) throws IOException {
        Path resolveSafe = baseDir.resolve(StringDecoder.decode(new byte[0], ""));
        // The size is checked before readAllLines loads the whole file into memory.
        if (Files.size(resolveSafe) > 65536) {
            ErrorReporter.reportError(StringDecoder.decode(new byte[0], ""));
            return null;
        }
        List<String> readAllLines = Files.readAllLines(resolveSafe, StandardCharsets.UTF_8);
        if (readAllLines.contains(zoneId)) {
            return zoneId;
        }
        String canonicalID = TimeZone.getCanonicalID(zoneId);
        if (canonicalID == null) {
            ErrorReporter.reportErrorFor(zoneId, StringDecoder.decode(new byte[0], ""));
            return null;
        } else if (readAllLines.contains(canonicalID)) {
            return canonicalID;
        } else {
            for (String str2 : readAllLines) {
                if (canonicalID.equals(TimeZone.getCanonicalID(str2))) {
                    return str2;
                }
            }
            ErrorReporter.reportErrorFor(zoneId, StringDecoder.decode(new byte[0], ""));
            return null;
        }
    }

    /**
     * A locale with an empty language falls back to English. Extensions are stripped and likely
     * subtags are added, so "en" becomes "en-Latn-US". A tag that fails the pattern is reported
     * and null is returned.
     */
    public static String languageTag(Locale locale) {
        if (locale.getLanguage().isEmpty()) {
            locale = Locale.ENGLISH;
        }
        String languageTag = ULocale.addLikelySubtags(ULocale.forLocale(locale.stripExtensions())).toLanguageTag();
        if (languageTag.matches(StringDecoder.decode(new byte[0], ""))) {
            return languageTag;
        }
        ErrorReporter.reportError(StringDecoder.decode(new byte[0], ""));
        return null;
    }

    /**
     * Walks the components of path one at a time. Before each step, if the current path exists and
     * is not a directory, checked without following links, it reports and returns null. A symbolic
     * link therefore also stops the walk, and the last component itself is never checked.
     */
    public static Path resolveSafe(Path baseDir, String path) {
        for (Path nextPath : baseDir.getFileSystem().getPath(path)) {
            if (Files.exists(baseDir, new LinkOption[]{LinkOption.NOFOLLOW_LINKS}) && !Files.isDirectory(baseDir, new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) {
                ErrorReporter.reportError(StringDecoder.decode(new byte[0], ""));
                return null;
            }
            baseDir = baseDir.resolve(nextPath);
        }
        return baseDir;
    }

    /**
     * Creates each missing component between baseDir and targetDir in order and registers it with
     * addEntry, passing 448 for targetDir and 457 for intermediate directories. After each
     * creation it syncs the parent. Components that already exist are skipped.
     */
    public static void createDirectories(Path baseDir, Path targetDir) throws ErrnoException, IOException {
        Path current = baseDir;
        for (Path nextPath : baseDir.relativize(targetDir)) {
            current = current.resolve(nextPath);
            if (!Files.exists(current, new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) {
                Files.createDirectory(current);
                BundleInstaller.addEntry(baseDir, current, current.equals(targetDir) ? 448 : 457);
                BundleInstaller.syncDirectory(current.getParent());
            }
        }
    }

    public static synchronized void install(Context context, File baseDir, LineConsumer callback) throws ErrnoException, IOException {
        Path basePath = baseDir.toPath();
        for (String str : zoneFiles) {
            if (Files.exists(resolveSafe(basePath, str), new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) {
                return;
            }
        }
        // An empty locale list falls back to the JVM default locale.
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        String languageTag = languageTag(locales.isEmpty() ? Locale.getDefault() : locales.get(0));
        String findZoneId = findZoneId(basePath, java.util.TimeZone.getDefault().getID());
        String str2 = 
                StringDecoder.decode(new byte[0], "") +
                languageTag +
                StringDecoder.decode(new byte[0], "") +
                languageTag +
                StringDecoder.decode(new byte[0], "") +
                findZoneId +
                StringDecoder.decode(new byte[0], "");
        byte[] bytes2 = str2.getBytes(StandardCharsets.UTF_8);
        Path resolveSafe2 = resolveSafe(basePath, zoneFiles[0]);
        createDirectories(basePath, resolveSafe2.getParent());
        // Written to a temporary file first, then moved into place
        Path createTempFile = Files.createTempFile(resolveSafe2.getParent(), StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], ""));
        try {
            try (FileOutputStream fileOutputStream = new FileOutputStream(createTempFile.toFile())) {
                fileOutputStream.write(bytes2);
                // Syncing the descriptor puts the bytes on disk before the file is moved into
                // place.
                fileOutputStream.getFD().sync();
            }
            BundleInstaller.addEntry(basePath, createTempFile, 384);
            AppResources.replaceFile(basePath, createTempFile, resolveSafe2, false);
            BundleInstaller.syncDirectory(resolveSafe2.getParent());
        } finally {
            // Runs on success and failure alike, so a temporary file left by a failed write or
            // move does not remain.
            AppResources.deleteEntry(basePath, createTempFile);
        }
        // The callback string holds the tag once and the zone id, unlike the file content, which
        // holds the tag twice.
        str2 = StringDecoder.decode(new byte[0], "") + languageTag + StringDecoder.decode(new byte[0], "") + findZoneId + StringDecoder.decode(new byte[0], "");
        callback.accept(str2);
    }
}
