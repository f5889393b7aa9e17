package unnamed;

/**
 * The state of one environment check. The order matters: the check list and the setup rows pick their texts by
 * position (ready, recommended, action needed, unknown, unsupported).
 */
public enum CheckState {
    /** Done or allowed. */
    READY,
    /** Off; turning it on is recommended. */
    OFF,
    /** The user must act. */
    ACTION,
    /** Could not be read. */
    UNKNOWN,
    /** Does not apply on this device. */
    UNSUPPORTED
}
