/*
 * A mutable record of a process id, its parent's id and its name.
 */
package unnamed;

/** One process seen in /proc: its id, its parent's and its name. */
public final class ProcessEntry {
    public int pid;
    public int parentPid;
    public String name;
}
