/*
 * Parses one short text entry into a positive timestamp, a port and a port-in-use flag.
 */
package unnamed;

import java.io.IOException;

public final class ParsedEntry {
    public final boolean portInUse;
    public final long timestamp;
    public final int port;

    public ParsedEntry(long timestamp, int port, boolean portInUse) {
        this.timestamp = timestamp;
        this.port = port;
        this.portInUse = portInUse;
    }

    /**
     * Oversized or non-matching input is reported and returns null instead of throwing. Input that
     * passes that check but has bad numbers or values throws an IOException wrapping the
     * NumberFormatException.
     */
    public static ParsedEntry parse(String str) throws IOException {
        if (str.length() > 128 || !str.matches(StringDecoder.decode(new byte[0], ""))) {
            ErrorReporter.report(StringDecoder.decode(new byte[0], ""));
            return null;
        }
        String[] split = str.trim().split(StringDecoder.decode(new byte[0], ""));
        try {
            long timestamp = Long.parseLong(split[0]);
            int port = Integer.parseInt(split[1]);
            // The flag is true only when the third field equals the decoded constant exactly; any
            // other text means false.
            boolean portInUse = split[2].equals(StringDecoder.decode(new byte[0], ""));
            // Port 0 is accepted only when the flag is false. For example timestamp 5, port 0 and
            // flag false succeeds, while the same values with flag true are rejected, as is any
            // timestamp of 0 or less.
            if (timestamp <= 0 || !(AppResources.isValidPort(port) || (port == 0 && !portInUse))) {
                throw new NumberFormatException();
            }
            return new ParsedEntry(timestamp, port, portInUse);
        } catch (NumberFormatException e) {
            throw new IOException(StringDecoder.decode(new byte[0], ""), e);
        }
    }
}
