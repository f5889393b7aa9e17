package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dalbelix.app.x86_64.R;

public class PopupMenuHelper {
    public final Context context;
    public final MenuBuilder menu;
    public View anchorView;
    public final boolean subMenuMode;
    public PopupWindow.OnDismissListener dismissListener;
    public final int menuPosition;
    public final int defStyleAttr;
    public MenuPopup popup;
    public MenuItemCallback callback;
    public boolean forceShowIcon;
    public int gravity = Gravity.START;
    public final PopupDismissListener popupListener = new PopupDismissListener(this);

    public PopupMenuHelper(int menuPosition, int defStyleAttr, MenuBuilder menu, Context context, View anchorView, boolean subMenuMode) {
        this.context = context;
        this.menu = menu;
        this.anchorView = anchorView;
        this.subMenuMode = subMenuMode;
        this.menuPosition = menuPosition;
        this.defStyleAttr = defStyleAttr;
    }

    public void onDismiss() {
        this.popup = null;
        PopupWindow.OnDismissListener onDismissListener = this.dismissListener;
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

    public final MenuPopup createPopup() {
        if (this.popup != null) {
            return this.popup;
        }
        MenuPopup menuPopup;
        WindowManager wm = (WindowManager)context.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        int smallestWidth = Math.min(point.x, point.y);
        int minSmallestWidth = this.context.getResources().getDimensionPixelSize(R.dimen.abc_cascading_menus_min_smallest_width);
        // Cascading menus are only used when the screen is wide enough
        if (smallestWidth >= minSmallestWidth) {
            menuPopup = new CascadingMenuPopup(this.context, this.anchorView, this.menuPosition, this.defStyleAttr, this.subMenuMode);
        } else menuPopup = new StandardMenuPopup(this.menuPosition, this.defStyleAttr, this.menu, this.context, this.anchorView, this.subMenuMode);
        menuPopup.setMenu(this.menu);
        menuPopup.setOnDismissListener(this.popupListener);
        menuPopup.setAnchorView(this.anchorView);
        menuPopup.setPresenterCallback(this.callback);
        menuPopup.setForceShowIcon(this.forceShowIcon);
        menuPopup.setDropDownGravity(this.gravity);
        this.popup = menuPopup;
        return menuPopup;
    }

    public final boolean isShowing() {
        if (this.popup != null && this.popup.isShowing()) return true;
        return false;
    }

    public final void show(int x, int y, boolean b, boolean showTitle) {
        MenuPopup callback = this.createPopup();
        callback.setShowTitle(showTitle);
        if (b) {
            int n
                    = Gravity.getAbsoluteGravity(this.gravity, this.anchorView.getLayoutDirection());
            if ((n & 7) == 5) x -= this.anchorView.getWidth();
            callback.setHorizontalOffset(x);
            callback.setVerticalOffset(y);
            int _48dp = (int)(this.context.getResources().getDisplayMetrics().density * 48.0f / 2.0f);
            callback.epicenterBounds = new Rect(x - _48dp, y - _48dp, x + _48dp, y + _48dp);
        }
        callback.show();
    }
}
