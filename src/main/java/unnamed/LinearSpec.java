/*
 * Progress spec type with no settings of its own.
 */
package unnamed;

public final class LinearSpec extends ProgressSpec {
}
