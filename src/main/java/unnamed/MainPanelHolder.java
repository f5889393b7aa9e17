/*
 * The single SettingsPanel is built when the JVM first initializes this holder class.
 */
package unnamed;

/** The path provider of the main thread, made on first use. */
public final class MainPanelHolder {
    public static final SettingsPanel instance = new SettingsPanel();

    private MainPanelHolder() {
    }
}
