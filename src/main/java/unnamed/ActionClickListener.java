/*
 * One listener class serves every button on a VM card, chosen by kind. The activity is looked up
 * through the card's host at click time, not stored. Kind 0 asks for a launch with a null second
 * argument; kind 2 opens a popup; kind 1 and every other value navigate with the profile's user
 * id.
 */
package unnamed;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

/**
 * A VM card's buttons: 0 start, enter or retry the VM; 1 its shared files; 2 its menu (edit, diagnostics, clone,
 * delete); 3 all apps of its guest.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final RuntimeCardHolder card;
    public final DeviceProfile profile;
    public final byte kind;

    public ActionClickListener(RuntimeCardHolder card, DeviceProfile profile, byte kind) {
        this.card = card;
        this.profile = profile;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = card.host.activity;
        switch (kind) {
            case 0:
                activity.requestLaunch(profile.userId, null);
                break;
            case 1:
                activity.navigateTo(StringDecoder.decode(new byte[]{}, ""), profile.userId);
                break;
            case 2:
                PopupMenu menu = new PopupMenu(activity, view);
                // Item ids 1 to 4 are what MenuItemClickHandler receives. The order arguments 0 to
                // 3 keep the items in that sequence.
                menu.getMenu().add(Menu.NONE, 1, 0, R.string.edit_vm);
                menu.getMenu().add(Menu.NONE, 2, 1, R.string.diagnostics_title);
                menu.getMenu().add(Menu.NONE, 3, 2, R.string.clone_vm);
                menu.getMenu().add(Menu.NONE, 4, 3, R.string.delete);
                // The menu handler gets the card's host and this profile, with kind 0.
                menu.setOnMenuItemClickListener(new MenuItemClickHandler(card.host, profile, (byte) 0));
                menu.show();
                break;
            // Covers kind 3 and any other byte value.
            default:
                activity.navigateTo(StringDecoder.decode(new byte[]{}, ""), profile.userId);
                break;
        }
    }
}
