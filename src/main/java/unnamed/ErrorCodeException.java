/*
 * IOException carrying a numeric code, kept in a field and appended to a decoded message prefix.
 */
package unnamed;

import java.io.IOException;

    public final class ErrorCodeException extends IOException {

        public final int code;

        public ErrorCodeException(int code) {
            super(new StringBuilder(StringDecoder.decode(new byte[]{}, ""))
                    .append(code)
                    .toString());
            this.code = code;
        }
    }
