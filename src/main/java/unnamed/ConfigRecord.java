/*
 * Parses line-based key=value text into an immutable six-field record and writes a record back out
 * as text through serialize. parse splits the text into lines, keeps only six accepted keys,
 * requires three of them, checks each value, and builds the record. Most failures are reported
 * through ErrorReporter and make parse return null, but a few throw IllegalArgumentException
 * instead. equals compares all six fields, while matchesCore compares only four.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class ConfigRecord {
    public final long versionCode;
    public final String label;
    public final boolean enabled;
    public final String description;
    public final String identifier;
    public final String title;

    /**
     * Shared record with version zero, the flag off and every string empty; its final fields and
     * immutable strings let it be reused freely.
     */
    public static final ConfigRecord EMPTY = new ConfigRecord(0, "", false, "", "", "");

    public ConfigRecord(long versionCode, String label, boolean enabled, String description, String identifier, String title) {
        this.versionCode = versionCode;
        this.label = label;
        this.enabled = enabled;
        this.description = description;
        this.identifier = identifier;
        this.title = title;
    }

    /**
     * Returns null after reporting to ErrorReporter for oversized, malformed or incomplete input.
     * Checks run in a fixed order: size, line structure, required keys, then each value in turn.
     */
    public static ConfigRecord parse(String content) {
        // The limit counts UTF-8 bytes, not chars, so 6000 three-byte chars (18000 bytes) are
        // rejected.
        if (content == null || content.getBytes(StandardCharsets.UTF_8).length > 16384) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return null;
        }
        // Only the first char is removed when the content begins with the decoded marker.
        if (content.startsWith(StringDecoder.decode(new byte[]{}, ""))) {
            content = content.substring(1);
        }

        Map<String, String> map = new HashMap<>();
        // Turning CR into LF lets CRLF and lone-CR text split the same way; the empty lines this
        // creates are skipped below.
        for (String line : content.replace('\r', '\n').split(StringDecoder.decode(new byte[]{110}, ""))) {
            line = line.trim();
            // Blank lines and lines starting with either decoded prefix carry no entry.
            if (line.isEmpty() || line.startsWith(StringDecoder.decode(new byte[]{}, "")) || line.startsWith(StringDecoder.decode(new byte[]{}, ""))) {
                continue;
            }
            int eq = line.indexOf('=');
            // eq is -1 when there is no '=' and 0 when the key would be empty, and either case
            // rejects the whole input. Only the first '=' splits, so "a=b=c" gives key "a" and
            // value "b=c".
            if (eq <= 0) {
                ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
                return null;
            }
            String key = line.substring(0, eq).trim();
            // Keys outside the six accepted names are skipped silently rather than rejected.
            if (!key.equals(StringDecoder.decode(new byte[]{}, "")) &&
                !key.equals(StringDecoder.decode(new byte[]{}, "")) &&
                !key.equals(StringDecoder.decode(new byte[]{}, "")) &&
                !key.equals(StringDecoder.decode(new byte[]{}, "")) &&
                !key.equals(StringDecoder.decode(new byte[]{}, "")) &&
                !key.equals(StringDecoder.decode(new byte[]{}, "")))
                continue;
            // put returns the earlier value, so a repeated accepted key rejects the input even
            // when both values are the same.
            if (map.put(key, line.substring(eq + 1).trim()) != null) {
                ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
                return null;
            }
        }
        // These three keys must be present; the other accepted keys fall back to "" when read.
        if (!map.containsKey(StringDecoder.decode(new byte[]{}, "")) ||
            !map.containsKey(StringDecoder.decode(new byte[]{}, "")) ||
            !map.containsKey(StringDecoder.decode(new byte[]{}, ""))) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return null;
        }

        String ver = map.get(StringDecoder.decode(new byte[]{}, ""));
        // The version must match the decoded pattern before it is parsed.
        if (!ver.matches(StringDecoder.decode(new byte[]{}, ""))) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return null;
        }
        long versionCode;
        try {
            // The value is parsed as an int, so digits beyond the int range throw
            // IllegalArgumentException out of parse instead of returning null.
            versionCode = Integer.parseInt(ver);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(StringDecoder.decode(new byte[]{}, ""), e);
        }

        String enabledStr = map.get(StringDecoder.decode(new byte[]{}, ""));
        // Either accepted value passes regardless of case; the flag itself is computed later with
        // Boolean.parseBoolean.
        if (!enabledStr.equalsIgnoreCase(StringDecoder.decode(new byte[]{}, "")) &&
            !enabledStr.equalsIgnoreCase(StringDecoder.decode(new byte[]{}, ""))) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return null;
        }

        String url = map.get(StringDecoder.decode(new byte[]{}, ""));
        // The URL is checked unless the version is 0 and the URL is empty. A syntax error returns
        // null, but a wrong scheme or a missing host throws IllegalArgumentException, which this
        // catch does not handle.
        if (versionCode != 0L || !url.isEmpty()) {
            try {
                URI uri = new URI(url);
                if (!(StringDecoder.decode(new byte[]{}, "").equalsIgnoreCase(uri.getScheme()) ||
                      StringDecoder.decode(new byte[]{}, "").equalsIgnoreCase(uri.getScheme())) ||
                    uri.getHost() == null || uri.getHost().isEmpty()) {
                    throw new IllegalArgumentException(StringDecoder.decode(new byte[]{}, ""));
                }
            } catch (URISyntaxException e) {
                ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
                return null;
            }
        }

        String label = map.getOrDefault(StringDecoder.decode(new byte[]{}, ""), "");
        // A label that fails the pattern becomes "" rather than rejecting the input.
        if (!label.matches(StringDecoder.decode(new byte[]{}, ""))) {
            label = "";
        }

        String description = map.getOrDefault(StringDecoder.decode(new byte[]{}, ""), "");
        // Descriptions longer than 128 chars, or holding any char that ControlCharFilter matches,
        // are cleared.
        if (description.length() > 128 || description.chars().anyMatch(new ControlCharFilter())) {
            description = "";
        }

        boolean enabled = Boolean.parseBoolean(enabledStr);

        String rawTitle = map.getOrDefault(StringDecoder.decode(new byte[]{}, ""), "");
        // Unescape "\n" and "\\" sequences
        StringBuilder sb = new StringBuilder(rawTitle.length());
        // Backslash-n becomes a newline and a double backslash becomes one backslash. Any other
        // pair, such as backslash-t, is kept as is, and so is a trailing lone backslash.
        for (int j = 0; j < rawTitle.length(); j++) {
            char c = rawTitle.charAt(j);
            if (c == '\\' && j + 1 < rawTitle.length()) {
                char next = rawTitle.charAt(j + 1);
                if (next == 'n' || next == '\\') {
                    sb.append(next == 'n' ? '\n' : next);
                    j++;
                    continue;
                }
            }
            sb.append(c);
        }
        // Trimming runs after unescaping, so newlines produced at either end are also removed.
        String title = sb.toString().trim();

        return new ConfigRecord(versionCode, url, enabled, title, label, description);
    }

    public final String serialize() {
        // Each field follows a fixed decoded prefix. The last three parts are appended only when
        // non-empty, and the description has two replacements applied before it is written.
        return new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(versionCode)
            .append(StringDecoder.decode(new byte[]{}, "")).append(label)
            .append(StringDecoder.decode(new byte[]{}, "")).append(enabled)
            .append(StringDecoder.decode(new byte[]{}, ""))
            .append(description.isEmpty() ? "" : StringDecoder.decode(new byte[]{76}, "", new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(description.replace(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "")).replace(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, "")))))
            .append(identifier.isEmpty() ? "" : StringDecoder.decode(new byte[]{127}, "", new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(identifier)))
            .append(title.isEmpty() ? "" : StringDecoder.decode(new byte[]{50}, "", new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(title)))
            .toString();
    }

    /**
     * Identifier and title are not compared; null yields false.
     */
    public final boolean matchesCore(ConfigRecord other) {
        return other != null
            && versionCode == other.versionCode
            && enabled == other.enabled
            && label.equals(other.label)
            && description.equals(other.description);
    }

    @Override
    public final boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof ConfigRecord)) return false;
        ConfigRecord other = (ConfigRecord) o;
        return matchesCore(other)
            && identifier.equals(other.identifier)
            && title.equals(other.title);
    }

    @Override
    public final int hashCode() {
        // Hashes all six fields, matching what equals compares.
        return Objects.hash(versionCode, label, enabled, description, identifier, title);
    }
}
