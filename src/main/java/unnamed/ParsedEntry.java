package unnamed;

import java.io.IOException;

public final class ParsedEntry {
    public final boolean portInUse;
    public final long timestamp;
    public final int port;

    public ParsedEntry(long j, int i, boolean z) {
        this.timestamp = j;
        this.port = i;
        this.portInUse = z;
    }

    public static ParsedEntry parse(String str) throws IOException {
        if (str.length() > 128 || !str.matches(StringDecoder.decode(new byte[0], ""))) {
            ErrorReporter.report(StringDecoder.decode(new byte[0], ""));
            return null;
        }
        String[] split = str.trim().split(StringDecoder.decode(new byte[0], ""));
        try {
            long parseLong = Long.parseLong(split[0]);
            int parseInt = Integer.parseInt(split[1]);
            boolean equals = split[2].equals(StringDecoder.decode(new byte[0], ""));
            if (parseLong <= 0 || !(AppResources.isValidPort(parseInt) || (parseInt == 0 && !equals))) {
                throw new NumberFormatException();
            }
            return new ParsedEntry(parseLong, parseInt, equals);
        } catch (NumberFormatException e) {
            throw new IOException(StringDecoder.decode(new byte[0], ""), e);
        }
    }
}
