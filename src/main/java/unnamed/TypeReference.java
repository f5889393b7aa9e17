/*
 * Adds the one accessor that returns the raw Java Class behind the reference.
 */
package unnamed;

/** A class reference that knows its Java class. */
public interface TypeReference extends TypeDescriptor {
    Class getJavaClass();
}
