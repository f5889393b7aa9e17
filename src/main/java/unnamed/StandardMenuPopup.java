package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalbelix.app.x86_64.R;

public final class StandardMenuPopup extends MenuPopupBase
        implements PopupWindow.OnDismissListener, View.OnKeyListener {
    public final Context context;
    public final MenuBuilder menu;
    public final MenuAdapter adapter;
    public final boolean overflowOnly;
    public final int popupStyleAttr;
    public final int popupStyleRes;
    public final MenuPopupHelper popupHelper;

    public final GlobalLayoutListener globalLayoutListener =
            new GlobalLayoutListener(this, (byte) 3);
    public final AttachStateListener2 attachStateListener =
            new AttachStateListener2(this, (byte) 2);
    public PopupWindow.OnDismissListener onDismissListener;

    public View anchorViewRef;
    public View anchorView;
    public ViewTreeObserver treeObserver;

    public boolean dismissed;
    public boolean forceShowIcon;
    public MenuPresenterCallback presenterCallback;

    public boolean measured;
    public int contentWidth;
    public final int popupMaxWidth;
    public int dropDownGravity = 0;

    public StandardMenuPopup(int popupStyleAttr, int popupStyleRes,
            MenuBuilder menu, Context context, View anchorView,
            boolean overflowOnly) {
        this.context = context;
        this.menu = menu;
        this.overflowOnly = overflowOnly;
        LayoutInflater inflater = LayoutInflater.from(context);
        this.adapter = new MenuAdapter(menu, inflater, overflowOnly,
                R.layout.abc_popup_menu_item_layout);
        this.popupStyleAttr = popupStyleAttr;
        this.popupStyleRes = popupStyleRes;
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        int halfScreen = dm.widthPixels / 2;
        int dialogWidth = res.getDimensionPixelSize(R.dimen.abc_config_prefDialogWidth);
        this.popupMaxWidth = Math.max(halfScreen, dialogWidth);
        this.anchorViewRef = anchorView;
        this.popupHelper = new MenuPopupHelper(context, null, popupStyleAttr, popupStyleRes);
        menu.addMenuPresenter(this, context);
    }

    @Override
    public final void setAnchorView(View view) {
        anchorViewRef = view;
    }

    @Override
    public final void setForceShowIcon(boolean needed) {
        adapter.forceShowIcon = needed;
    }

    @Override
    public final void setDropDownGravity(int gravity) {
        dropDownGravity = gravity;
    }

    @Override
    public final void setContentWidth(int width) {
        popupHelper.horizontalOffset = width;
    }

    @Override
    public final void setHorizontalOffset(int offset) {
        popupHelper.setDropdownVerticalOffset(offset);
    }

    @Override
    public final void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public final void setDismissed(boolean dismissed) {
        this.forceShowIcon = dismissed;
    }

    @Override
    public final void show() {
        if (isShowing()) {
            return;
        }
        if (dismissed || anchorViewRef == null) {
            ErrorReporter.logError("StandardMenuPopup cannot be used without an anchor");
            return;
        }

        anchorView = anchorViewRef;
        DropdownPopup popup = popupHelper;
        popup.popup.setOnDismissListener(this);
        popup.dismissListener = this;
        popup.modal = true;
        popup.popup.setFocusable(true);

        View anchor = anchorView;
        boolean wasNull = (treeObserver == null);
        treeObserver = anchor.getViewTreeObserver();
        if (wasNull) {
            treeObserver.addOnGlobalLayoutListener(globalLayoutListener);
        }
        anchor.addOnAttachStateChangeListener(attachStateListener);
        popup.anchorView = anchor;
        popup.gravity = dropDownGravity;

        if (!measured) {
            contentWidth = measureIndividualMenuWidth(adapter, context, popupMaxWidth);
            measured = true;
        }
        popup.setContentWidth(contentWidth);
        popup.popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        Rect epicenter = epicenterBounds;
        popup.epicenterBounds = epicenter != null ? new Rect(epicenter) : null;
        popup.show();

        MenuListView listView = popup.listView;
        listView.setOnKeyListener(this);
        if (forceShowIcon && menu.headerTitle != null) {
            View header = (FrameLayout) LayoutInflater.from(context)
                    .inflate(R.layout.abc_popup_menu_header_item_layout, listView, false);
            TextView titleView = header.findViewById(android.R.id.title);
            if (titleView != null) {
                titleView.setText(menu.headerTitle);
            }
            header.setEnabled(false);
            listView.addHeaderView(header, null, false);
        }

        popup.setAdapter(adapter);
        popup.show();
    }

    @Override
    public final void dismiss() {
        if (isShowing()) {
            popupHelper.dismiss();
        }
    }

    @Override
    public final boolean isShowing() {
        return !dismissed && popupHelper.popup.isShowing();
    }

    @Override
    public final boolean isDropDownOnly() {
        return false;
    }

    @Override
    public final MenuListView getListView() {
        return popupHelper.listView;
    }

    @Override
    public final void setPresenterCallback(MenuPresenterCallback callback) {
        presenterCallback = callback;
    }

    @Override
    public final boolean showSubMenu(SubMenuBuilder subMenu) {
        if (!subMenu.hasVisibleItems()) {
            return false;
        }

        PopupMenuHelper helper = new PopupMenuHelper(
                popupStyleAttr, popupStyleRes, subMenu, context, anchorView, overflowOnly);
        MenuPresenterCallback callback = helper.presenterCallback = presenterCallback;
        MenuPresenter helperPopup = helper.popup;
        if (helperPopup != null) {
            helperPopup.setPresenterCallback(callback);
        }

        boolean hasIcons = false;
        int count = subMenu.items.size();
        for (int i = 0; i < count; i++) {
            MenuItem item = subMenu.getItem(i);
            if (item.isVisible() && item.getIcon() != null) {
                hasIcons = true;
                break;
            }
        }
        helper.forceShowIcon = hasIcons;
        MenuPopupBase menuPopup = helper.popup;
        if (menuPopup != null) {
            menuPopup.setForceShowIcon(hasIcons);
        }
        helper.onDismissListener = onDismissListener;
        onDismissListener = null;

        menu.close(false);

        int horizontalOffset = popupHelper.horizontalOffset;
        int verticalOffset = popupHelper.getDropdownVerticalOffset();
        // A right-aligned popup opens the submenu from the anchor's right edge
        if ((Gravity.getAbsoluteGravity(dropDownGravity, anchorViewRef.getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            horizontalOffset += anchorViewRef.getWidth();
        }
        if (!helper.isShowing()) {
            if (helper.anchorView == null) {
                return false;
            }
            helper.showPopup(horizontalOffset, verticalOffset, true, true);
        }

        if (presenterCallback != null) {
            presenterCallback.onSubMenuSelected(subMenu);
        }
        return true;
    }

    @Override
    public final void onCloseMenu(boolean allMenusAreClosing) {
        measured = false;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final Parcelable getAnchorView() {
        return null;
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) { }

    @Override
    public final void onDismiss() {
        dismissed = true;
        menu.close(true);

        ViewTreeObserver observer = treeObserver;
        if (observer != null) {
            if (!observer.isAlive()) {
                treeObserver = anchorView.getViewTreeObserver();
            }
            treeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
            treeObserver = null;
        }
        anchorView.removeOnAttachStateChangeListener(attachStateListener);

        PopupWindow.OnDismissListener listener = onDismissListener;
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public final void onMenuClosed(MenuBuilder closedMenu, boolean fromSubMenu) {
        if (closedMenu != menu) {
            return;
        }
        dismiss();
        MenuPresenterCallback callback = presenterCallback;
        if (callback != null) {
            callback.onCloseMenu(closedMenu, fromSubMenu);
        }
    }
}
