/*
 * Immutable holder of export arguments until the picker returns.
 */
package unnamed;

/** A shared-files export the user asked for, kept while the folder picker is open: the VM, its folder, the files. */
public final class ItemOptions {
    public final String name;
    public final String path;
    public final Object items;

    public ItemOptions(String name, String path, Object items) {
        this.name = name;
        this.path = path;
        this.items = items;
    }
}
