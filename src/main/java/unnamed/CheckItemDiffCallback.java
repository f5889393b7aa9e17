/*
 * DiffUtil callback for the check list. Identity of a row is judged by key; whether its contents
 * changed is judged by equals.
 */
package unnamed;

import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

/** Environment check rows are the same row when their key is, and unchanged when they are equal. */
public final class CheckItemDiffCallback extends DiffUtil.ItemCallback<Object> {

    @Override
    public boolean areItemsTheSame(Object oldItem, Object newItem) {
        if (oldItem instanceof CheckItem && newItem instanceof CheckItem) {
            return Objects.equals(((CheckItem) oldItem).key, ((CheckItem) newItem).key);
        }
        // Rows of any other type match only when they are the same object.
        return oldItem == newItem;
    }

    @Override
    public boolean areContentsTheSame(Object oldItem, Object newItem) {
        // Relies on each item's equals; classes that do not override it compare by identity.
        return oldItem.equals(newItem);
    }
}
