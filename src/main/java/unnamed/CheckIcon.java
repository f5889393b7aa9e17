/*
 * Actions are chosen by ordinal, so reordering these constants changes which action each check
 * item offers.
 */
package unnamed;

/**
 * What a check item offers the user, by position: nothing (the check passed), the child-process tutorial, the
 * developer-options tutorial or settings, the app's notification settings, the app's details page, the battery
 * optimisation request (DeviceCheckHelper.handleItemAction).
 */
public enum CheckIcon {
    CHECK,
    ALERT,
    ERROR,
    HELP,
    BLOCKED,
    BATTERY
}
