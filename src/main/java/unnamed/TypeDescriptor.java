package unnamed;

/** A type as a Kotlin-style class reference (AppResources.getJavaObjectType). */
public interface TypeDescriptor {
}
