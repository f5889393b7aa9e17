package unnamed;

/** An accessibility node found by id or tag (none here). */
public final class NodeInfo {
}
