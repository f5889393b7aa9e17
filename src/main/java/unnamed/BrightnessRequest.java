/*
 * Immutable value carrying one guest brightness request. A brightness of -1 means the guest asks
 * for none of its own.
 */
package unnamed;

/** The brightness (0..255, -1 none) the guest of session {@code token} of VM {@code key} asks for. */
public final class BrightnessRequest {
    public final String key;
    public final long token;
    public final int brightness;

    public BrightnessRequest(String key, long token, int brightness) {
        this.key = key;
        this.token = token;
        this.brightness = brightness;
    }
}
