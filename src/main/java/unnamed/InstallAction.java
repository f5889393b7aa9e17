/*
 * Install decision; LaunchConfig carries one of these values.
 */
package unnamed;

/** What the bundle install does: not known yet, nothing (already current), a first install, an update. */
public enum InstallAction {
    DEFAULT, UNCHANGED, INSTALL, UPDATE
}
