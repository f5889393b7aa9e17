/*
 * A size change stored as a kind plus an amount.
 */
package unnamed;

/** A state list item's size change (material's StateListSizeChange.SizeChangeAmount): 1 a fraction, 2 pixels. */
public final class ValueEntry {
    public final int type;
    public final float amount;

    public ValueEntry(int type, float amount) {
        this.type = type;
        this.amount = amount;
    }

    /** The change for a base size: a fraction of it, or a pixel amount. */
    public int getChange(int baseSize) {
        // Type 1 multiplies: amount 0.25 on base 200 gives 50. Any other type truncates the amount
        // to whole pixels, so 12.7 gives 12.
        return type == 1 ? (int) (amount * baseSize) : (int) amount;
    }
}
