package unnamed;

import android.content.Context;
import android.view.View;

import com.dalbelix.app.x86_64.R;

public final class OverflowPopupHelper extends PopupMenuHelper {

	public final byte mode;

	public final OverflowOwner owner;

	public OverflowPopupHelper(OverflowOwner ownerAction, Context context, MenuBuilder menu, View paramView) {
		super(R.attr.actionOverflowMenuStyle, 0, menu, context, paramView, true);
		mode = 1;
		owner = ownerAction;
		this.gravity = 8388613;
		MenuCallback presenterCallback = (MenuCallback) (this.callback = ownerAction.callback);
		PopupController popup = this.popup;
		if (popup != null) {
			popup.setCallback(presenterCallback);
		}
	}

	public OverflowPopupHelper(OverflowOwner owner, Context context, SubMenuBuilder subMenu, View view) {
		super(R.attr.actionOverflowMenuStyle, 0, subMenu, context, view, false);
		mode = 0;
		this.owner = owner;
		if ((subMenu.item.flags & 0x20) != 32) {
			View v = owner.anchor;
			if (v == null) {
				v = (View) owner.fallbackAnchor;
			}
			this.anchorView = v;
		}

		MenuCallback presenterCallback = (MenuCallback) (this.callback = owner.callback);
		PopupController popup = this.popup;
		if (popup != null) {
			popup.setCallback(presenterCallback);
		}
	}

	@Override
	public final void onDismiss() {

		switch (mode) {
			case 0: {
				owner.openSubMenu = null;
				owner.pendingState = 0;
				super.onDismiss();
				break;
			}
			default: {
				MenuBuilder menuBuilder = owner.menu;
				if (menuBuilder != null) {
					menuBuilder.close(true);
				}

				owner.pendingCallback = null;

				super.onDismiss();
				break;
			}
		}
	}
}
