/*
 * Wraps a PopupWindow whose content list is built lazily in show() and discarded in dismiss();
 * anchorView must be set before show(), and the adapter, listeners, width and modal flag are read
 * each time the list is shown.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/** A list shown in a popup window below an anchor view. */
public class DropdownPopup {
    public final Context context;
    public final PopupWindow popupWindow;
    /** The list inside the popup; null while the popup is not shown. */
    public PopupListView modalLayer;
    public ListAdapter adapter;
    public View anchorView;
    public boolean modal;
    public int horizontalOffset;
    /** Width of the popup in pixels, or WRAP_CONTENT for the anchor's width. */
    public int popupWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    public AdapterView.OnItemClickListener itemClickListener;
    public AdapterView.OnItemSelectedListener userItemSelectedCallback;

    public DropdownPopup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.context = context;
        popupWindow = new PopupWindow(context, attrs, defStyleAttr, defStyleRes);
        // INPUT_METHOD_NEEDED lets the popup work alongside an open soft keyboard.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        // Before the first show the adapter is only stored; show() hands it to the new list.
        if (modalLayer != null) {
            modalLayer.setAdapter(adapter);
        }
    }

    public void setBackgroundDrawable(Drawable drawable) {
        popupWindow.setBackgroundDrawable(drawable);
    }

    public void setWidth(int width) {
        popupWidth = width;
    }

    public void show() {
        if (modalLayer == null) {
            // The list is created once per showing cycle; modal is read only here, so changing it
            // takes effect after dismiss().
            modalLayer = new PopupListView(context, !modal);
            modalLayer.setAdapter(adapter);
            modalLayer.setFocusable(true);
            modalLayer.setFocusableInTouchMode(true);
            popupWindow.setContentView(modalLayer);
        }
        modalLayer.setOnItemClickListener(itemClickListener);
        modalLayer.setOnItemSelectedListener(userItemSelectedCallback);
        // WRAP_CONTENT means the anchor's width, so a 320 px anchor gives a 320 px popup; any
        // other value is used as pixels, and height always wraps the list.
        int width = popupWidth == ViewGroup.LayoutParams.WRAP_CONTENT ? anchorView.getWidth() : popupWidth;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (popupWindow.isShowing()) {
            // An already shown popup is moved and resized in place instead of being shown again.
            popupWindow.update(anchorView, horizontalOffset, 0, width, height);
        } else {
            popupWindow.setWidth(width);
            popupWindow.setHeight(height);
            popupWindow.setOutsideTouchable(true);
            popupWindow.showAsDropDown(anchorView, horizontalOffset, 0, Gravity.NO_GRAVITY);
            // No row starts selected after opening.
            modalLayer.setSelection(ListView.INVALID_POSITION);
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
        // Dropping the content and the list makes the next show() build a fresh list.
        popupWindow.setContentView(null);
        modalLayer = null;
    }
}
