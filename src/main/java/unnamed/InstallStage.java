/*
 * Install progress stage, carried by LaunchConfig alongside the action.
 */
package unnamed;

/** The stages of preparing a VM's root bundle and starting it. */
public enum InstallStage {
    PREPARING, OPENING, EXTRACTING, FINALIZING, SWAPPING, COMPLETE, STARTING
}
