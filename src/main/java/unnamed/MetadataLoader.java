/*
 * An asynchronous load contract; the result arrives through the given AppInstaller's onLoaded or
 * onFailed.
 */
package unnamed;

/** Loads the emoji font's metadata in the background. */
public interface MetadataLoader {
    void initializeAsync(AppInstaller loaderCallback);
}
