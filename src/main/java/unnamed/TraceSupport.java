package unnamed;

/** Whether list binding is traced; read before each trace section. */
public final class TraceSupport {
    public static int state;

    private TraceSupport() {
    }
}
