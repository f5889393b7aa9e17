/*
 * An IOException whose message is resolved from the app context at construction, or is null when
 * no context is set; the resource id and arguments are kept for later formatting.
 */
package unnamed;

/** A failure whose text is a string resource of the app, with its format arguments. */
public final class ResourceException extends java.io.IOException {
    public final int resId;
    public final Object[] formatArgs;

    public ResourceException(int resId, Object... formatArgs) {
        super(AppResources.sAppContext != null ? AppResources.sAppContext.getString(resId, formatArgs) : null);
        this.resId = resId;
        this.formatArgs = formatArgs;
    }
}
