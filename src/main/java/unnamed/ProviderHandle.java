/*
 * Wraps a single FontRequestLoader in a final field.
 */
package unnamed;

/** A font provider found on the device, with the loader of its emoji font. */
public final class ProviderHandle {
    public final FontRequestLoader loader;

    public ProviderHandle(FontRequestLoader loader) {
        this.loader = loader;
    }
}
