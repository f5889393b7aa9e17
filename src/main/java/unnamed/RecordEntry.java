/*
 * Builds an immutable record from a JSON object and rejects any object that breaks its field
 * rules. The constructor reads the fields, derives compositeKey from the identifying parts, and
 * requires the stored key to match it. toJson writes every field back out, including the derived
 * key.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordEntry
{
    public final String namespace;
    public final String identifier;
    public final String version;
    public final int level;
    public final String extra;
    public final String compositeKey;
    public final String payload;
    public final long timestamp;

    public
    RecordEntry( final JSONObject source )
    {
        try {
            namespace = source.getString( StringDecoder.decode(
                new byte[] {}, "" ) );
            identifier = source.getString( StringDecoder.decode(
                new byte[] {}, "" ) );
            version = source.getString( StringDecoder.decode(
                new byte[] {}, "" ) );
            level = source.optInt( StringDecoder.decode(
                new byte[] {}, "" ), 0 );
            extra = source.optString( StringDecoder.decode( new byte[] {
                }, "" ), "" );
            // The level must lie in 0..100. Level 0 allows only an empty extra, and a positive
            // level needs an extra that matches a pattern. So level 0 with extra "x" is rejected,
            // and so is level 101.
            if ( level < 0 || level > 100 || ( level == 0 &&
                !extra.isEmpty() ) || ( level > 0 && !extra.matches(
                StringDecoder.decode( new byte[] {}, "" ) ) ) ) {
                ErrorReporter.report(
                    StringDecoder.decode( new byte[] {}, "" ) );
                throw null;
            }
            // Joins namespace, identifier and version with separators. A prefixed extra is
            // appended only for a nonzero level, so at level 0 the key holds just the three parts.
            compositeKey = namespace +
                        StringDecoder.decode( new byte[] {}, "" ) +
                identifier +
                        StringDecoder.decode( new byte[] {}, "" ) +
                version +
                        ( level != 0 ? new StringBuilder(
                    StringDecoder.decode( new byte[] {}, "" ) ).append( extra
                        ).toString() : "" );
            payload = source.getString( StringDecoder.decode(
                new byte[] {}, "" ) );
            timestamp = source.getLong( StringDecoder.decode(
                new byte[] {}, "" ) );
            // Both the key and the payload are capped at 1024 characters.
            if ( !compositeKey.equals( source.getString( StringDecoder.decode(
                new byte[] {}, "" ) ) ) || compositeKey.length() >
                1024 || payload.length() > 1024 || compositeKey.matches(
                StringDecoder.decode( new byte[] {}, "" ) ) ||
                        namespace.isEmpty() || version.isEmpty() ) {
                ErrorReporter.report(
                    StringDecoder.decode( new byte[] {}, "" ) );
                throw null;
            }
        } catch ( Throwable failure ) {
            // Missing fields raise JSONException here. That exception, and every other failure, is
            // rethrown unwrapped even though the constructor declares none.
            throw rethrow( failure );
        }
    }

    public final JSONObject
    toJson()
        throws JSONException
    {
        return new JSONObject().put( StringDecoder.decode(
            new byte[] {}, "" ), compositeKey ).put( StringDecoder.decode(
            new byte[] {}, "" ), namespace ).put(
                StringDecoder.decode( new byte[] {}, "" ),
            identifier ).put( StringDecoder.decode( new byte[] {
            }, "" ), version ).put( StringDecoder.decode(
            new byte[] {}, "" ), payload ).put( StringDecoder.decode(
            new byte[] {}, "" ), level ).put(
                StringDecoder.decode( new byte[] {}, "" ),
            extra ).put( StringDecoder.decode( new byte[] {}, "" ),
            timestamp );
    }

    // Rethrows any throwable, including checked ones, without wrapping it.
    private static < T extends Throwable > RuntimeException
    rethrow( final Throwable thrown )
        throws T
    {
        // The unchecked cast is erased, so a checked throwable leaves the method unchanged.
        throw ( T ) thrown;
    }
}
