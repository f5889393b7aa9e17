/*
 * Checked exception carrying the guest's codes and text. The message is stored in a field as well
 * as passed to the superclass.
 */
package unnamed;

/** A package install the guest refused or that failed on the way, with the guest's kind, message and codes. */
public final class InstallException extends Exception {
    public final int code;
    public final int innerCode;
    public final String kind;
    public final String message;
    public final String detail;

    public InstallException(int code, int innerCode, String kind, String message) {
        // The four-argument form sets the detail to an empty string rather than null.
        this(code, innerCode, kind, message, "");
    }

    public InstallException(int code, int innerCode, String kind, String message, String detail) {
        super(message);
        this.code = code;
        this.innerCode = innerCode;
        this.kind = kind;
        this.message = message;
        this.detail = detail;
    }
}
