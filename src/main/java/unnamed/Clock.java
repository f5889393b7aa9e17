package unnamed;

/** The update tracker's time source; the tracker reads the system clocks itself. */
public final class Clock {
}
