/*
 * Records one capability-guide launch-check request: the controller, the request generation and
 * the VM name, each fixed when the object is built.
 */
package unnamed;

/** A launch-check request of the capability guide: which controller, request generation and VM it was made for. */
public final class FileListLoader {
    public final CapabilityGuideController controller;
    public final int requestGeneration;
    public final String vmName;

    public FileListLoader(CapabilityGuideController controller, int requestGeneration, String vmName) {
        this.controller = controller;
        this.requestGeneration = requestGeneration;
        this.vmName = vmName;
    }
}
