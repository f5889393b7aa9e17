package unnamed;

/** Empty value object made by {@link PropertyExtractor} kinds 7 and 8. */
public final class Placeholder {
}
