/*
 * Serves five different RecyclerView lists from one adapter, chosen by the kind byte that each
 * constructor sets: environment check rows (0), quick-launch app entries (1), VM instance cards
 * (2), a profile's shortcut tags (3) and shared files under a header row (4). The items field
 * holds a different type per kind: an ItemListHolder for 0, the DeviceProfile itself for 3, and an
 * ArrayList otherwise. The owner field holds the page or presenter that created the adapter. Every
 * override switches on kind and casts both fields to match, and binding attaches click, long-click
 * and accessibility handlers that call back into this adapter.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Kind never changes after construction, so each callback casts items and owner the same way for
 * the adapter's whole life; giving items a value of another type than its kind expects ends in a
 * ClassCastException at the next callback.
 */
public final class HomeListAdapter extends RecyclerAdapterBase {
	// Selects which of the lists this adapter serves
	public final byte kind;
	/**
	 * Not final, but whoever replaces it must keep the type that kind expects.
	 */
	public Object items;
	/**
	 * Supplies the activity or context used for inflating rows and for the handlers attached in
	 * onBindViewHolder.
	 */
	public final Object owner;

	/**
	 * Kind 1 starts with an empty list of RecordEntry rows.
	 */
	public HomeListAdapter(QuickLaunchPanel quickLaunchPanel) {
		this.kind = 1;
		this.owner = quickLaunchPanel;
		this.items = new ArrayList();
	}

	/**
	 * Kind 4 holds FileInfo rows, and adapter position 0 is kept for the header.
	 */
	public HomeListAdapter(SharedFilesPresenter sharedFilesPresenter) {
		this.kind = 4;
		this.owner = sharedFilesPresenter;
		this.items = new ArrayList();
	}

	/**
	 * Stable ids rely on getItemId returning a distinct value for each VM in the list.
	 */
	public HomeListAdapter(VmListPage vmListPage) {
		super();
		this.kind = 2;
		this.owner = vmListPage;
		this.items = new ArrayList();
		setHasStableIds(true);
	}

	public HomeListAdapter(EnvironmentPage environmentPage) {
		super();
		this.kind = 0;
		// The check rows are diffed off the main thread and then dispatched to this adapter.
		this.items = new ItemListHolder(this);
		this.owner = environmentPage;
	}

	/**
	 * Kind 3 shows the tags of a single profile, so items is the profile rather than a list.
	 */
	public HomeListAdapter(RuntimeCardHolder runtimeCardHolder, DeviceProfile deviceProfile) {
		super();
		this.kind = 3;
		this.items = deviceProfile;
		this.owner = runtimeCardHolder;
	}

	@Override
	public long getItemId(int position) {
		switch (this.kind) {
			case 2:
				// userId must parse as a long, or this throws NumberFormatException; two VMs with
				// the same userId would share a stable id.
				return Long.parseLong(((DeviceProfile)((ArrayList)this.items).get(position)).userId);
			default:
				return super.getItemId(position);
		}
	}

	@Override
	public final int getItemCount() {
		switch (this.kind) {
			case 0:
				return ((ItemListHolder)this.items).getCurrentList().size();
			case 1:
				return ((ArrayList)this.items).size();
			case 2:
				return ((ArrayList)this.items).size();
			case 3:
				return ((DeviceProfile)this.items).tags.size();
			default:
				// Only kind 4 reaches this branch, and it adds one row for the header, so an empty
				// file list still reports a count of 1.
				return ((ArrayList)this.items).size() + 1;
		}
	}

	@Override
	public int getItemViewType(int position) {
		switch (this.kind) {
			case 4:
				// The header always takes view type 0, and every file row takes type 1.
				return position == 0 ? 0 : 1;
			default:
				return super.getItemViewType(position);
		}
	}

	@Override
	public final BaseCardHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		int i = this.kind;
		Object obj = this.owner;
		switch (i) {
			case 0:
				View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_environment_check, viewGroup, false);
				// missingId always holds the id of the last lookup, so the exception below names the view
				// that was missing.
				int missingId = R.id.action;
				// Lookups run in a fixed order, and the first null one stops the chain and falls
				// through to the throw.
				MaterialButton materialButton = (MaterialButton)FeatureFlags.findView(view, R.id.action);
				if (materialButton != null) {
					missingId = R.id.state_icon;
					TextView textView = (TextView)FeatureFlags.findView(view, R.id.state_icon);
					if (textView != null) {
						missingId = R.id.summary;
						TextView textView2 = (TextView)FeatureFlags.findView(view, R.id.summary);
						if (textView2 != null) {
							missingId = R.id.title;
							TextView textView3 = (TextView)FeatureFlags.findView(view, R.id.title);
							if (textView3 != null) {
								return new CheckItemHolder(this, new CheckItemViews((MaterialCardView)view, materialButton, textView, textView2, textView3));
							}
						}
					}
				}
				String concat = view.getResources().getResourceName(missingId);
				// The message is a prefix decoded at runtime from the byte array, followed by the
				// resource name of the missing view.
				throw new NullPointerException(StringDecoder.decode(new byte[]{38, 28, 67, 0, 38, 44, 63, 97, 66, 60, 21, 39, 61, 28, 7, 93, 75, 3, 89, 22, 56, 98, 47, 40, 68, 49, 68, 27, 16, 84, 66}, "ku0sOBXA0YdRTnb9").concat(concat));
			case 1:
				return new SimpleViewHolder(((QuickLaunchPanel)obj).activity.getLayoutInflater().inflate(R.layout.item_quick_launch, viewGroup, false));
			case 2:
				View view2 = LayoutInflater.from(((VmListPage)obj).activity).inflate(R.layout.item_vm_instance, viewGroup, false);
				return new RuntimeCardHolder((VmListPage)obj, view2);
			case 3:
				return new SimpleViewHolder(LayoutInflater.from(((RuntimeCardHolder)obj).host.activity).inflate(R.layout.item_home_shortcut, viewGroup, false));
			default:
				// The header is not inflated; the presenter's prebuilt headerView is handed out as
				// the row view.
				return new SimpleViewHolder(viewType == 0 ? ((SharedFilesPresenter)obj).headerView : ((SharedFilesPresenter)obj).activity.getLayoutInflater().inflate(R.layout.item_shared_file, viewGroup, false));
		}
	}

	@Override
	public final void onBindViewHolder(BaseCardHolder baseCardHolder, int position) {
		// Starts as the remove description and is switched to the add description below when the
		// entry is not yet in quick launch.
		int i = R.string.quick_launch_remove_description;
		int i2 = this.kind;
		Object obj = this.owner;
		switch (i2) {
			case 0:
				CheckItemHolder checkItemHolder = (CheckItemHolder)baseCardHolder;
				CheckItem checkItem = (CheckItem)((ItemListHolder)this.items).getCurrentList().get(position);
				CheckItemViews checkItemViews = checkItemHolder.views;
				TextView textView = (TextView)checkItemViews.title;
				View view = (MaterialButton)checkItemViews.action;
				View view2 = (MaterialCardView)checkItemViews.card;
				TextView textView2 = (TextView)checkItemViews.stateIcon;
				textView.setText(checkItem.label);
				TextView textView3 = (TextView)checkItemViews.summary;
				textView3.setText(textView3.getContext().getString(checkItem.formatRes, checkItem.arg));
				CheckState checkState = checkItem.state;
				// Depends on the declaration order of CheckState: ordinals 0 to 3 get their own
				// symbol, and any later constant shows as unsupported, so reordering the enum
				// changes which symbol a state gets.
				switch (checkState.ordinal()) {
					case 0:
						textView2.setText(R.string.check_state_ready_symbol);
						textView2.setContentDescription(view2.getContext().getString(R.string.check_state_ready));
						break;
					case 1:
						textView2.setText(R.string.check_state_recommended_symbol);
						textView2.setContentDescription(view2.getContext().getString(R.string.check_state_recommended));
						break;
					case 2:
						textView2.setText(R.string.check_state_action_symbol);
						textView2.setContentDescription(view2.getContext().getString(R.string.check_state_action));
						break;
					case 3:
						textView2.setText(R.string.check_state_unknown_symbol);
						textView2.setContentDescription(view2.getContext().getString(R.string.check_state_unknown));
						break;
					default:
						textView2.setText(R.string.check_state_unsupported_symbol);
						textView2.setContentDescription(view2.getContext().getString(R.string.check_state_unsupported));
						break;
				}
				// The action is shown only when the level is not CHECK and the state is neither
				// READY nor UNSUPPORTED; for example, a RECOMMENDED item at another level shows
				// it. The listener is set to null when hidden, so a recycled holder keeps no stale
				// click target.
				boolean showAction = (checkItem.level == CheckIcon.CHECK || checkState == CheckState.READY || checkState == CheckState.UNSUPPORTED) ? false : true;
				view.setVisibility(showAction ? View.VISIBLE : View.GONE);
				view.setOnClickListener(showAction ? new ClickDispatcher(checkItemHolder, checkItem, (byte)0) : null);
				break;
			case 1:
				QuickLaunchPanel quickLaunchPanel = (QuickLaunchPanel)obj;
				String str = quickLaunchPanel.vmId;
				Context context = quickLaunchPanel.activity;
				RecordEntry recordEntry = (RecordEntry)((ArrayList)this.items).get(position);
				View view3 = baseCardHolder.itemView;
				((TextView)view3.findViewById(R.id.title)).setText(recordEntry.payload);
				TextView textView4 = (TextView)view3.findViewById(R.id.summary);
				int i3 = recordEntry.level;
				String str2 = recordEntry.namespace;
				// A nonzero level is formatted into the clone_index string with the namespace;
				// level 0 shows the bare namespace.
				if (i3 != 0) {
					str2 = AppResources.sAppContext.getString(R.string.clone_index, i3, str2);
				}
				textView4.setText(str2);
				// Membership comes from the VM's tags keyed by compositeKey; if the VM is not
				// found, the entry counts as absent and the button offers to add it.
				DeviceProfile vm = VmRepository.getInstance(context).getVm(str);
				boolean z = vm != null && vm.tags.contains(recordEntry.compositeKey);
				MaterialButton materialButton = (MaterialButton)view3.findViewById(R.id.quick_launch_toggle);
				materialButton.setText(z ? R.string.remove_from_quick_launch : R.string.add_to_quick_launch);
				if (!z) {
					i = R.string.quick_launch_add_description;
				}
				materialButton.setContentDescription(context.getString(i, recordEntry.payload));
				materialButton.setOnClickListener(new SelectionClickHandler(this, recordEntry, (byte) 0));
				view3.setOnClickListener(new SelectionClickHandler(this, recordEntry, (byte) 1));
				ImageView imageView = (ImageView)view3.findViewById(R.id.icon);
				// The placeholder and the tag are set before loading, so a recycled row does not
				// keep showing the previous entry's icon until IconLoadCallback delivers the new
				// one.
				imageView.setImageResource(R.drawable.ic_app_placeholder);
				imageView.setTag(recordEntry.compositeKey);
				BitmapLoader.load(context, str, recordEntry, new IconLoadCallback(this, recordEntry, imageView));
				break;
			case 2:
				((RuntimeCardHolder)baseCardHolder).bind((DeviceProfile)((ArrayList)this.items).get(position));
				break;
			case 3:
				String str3 = (String)((DeviceProfile)this.items).tags.get(position);
				// The fallback label is the first piece of the tag split on a decoded separator;
				// split always returns at least one element, so index 0 exists even when no
				// separator occurs.
				String str4 = str3.split(StringDecoder.decode(new byte[]{21, 72}, "I4blVO7Vo7qtvf45"), -1)[0];
				RuntimeCardHolder runtimeCardHolder = (RuntimeCardHolder)obj;
				// The detail cache is keyed by the profile's userId. When a cached entry has the
				// same compositeKey, its payload replaces the fallback label, and with duplicates
				// the last match wins.
				List list = (List)runtimeCardHolder.host.detailCache.get(((DeviceProfile)this.items).userId);
				if (list != null) {
					Iterator it = list.iterator();
					while (it.hasNext()) {
						RecordEntry recordEntry2 = (RecordEntry)it.next();
						if (recordEntry2.compositeKey.equals(str3)) {
							str4 = recordEntry2.payload;
						}
					}
				}
				View view4 = baseCardHolder.itemView;
				((TextView)view4.findViewById(R.id.title)).setText(str4);
				view4.setContentDescription(str4);
				view4.setTag(str3);
				ImageView imageView2 = (ImageView)view4.findViewById(R.id.icon);
				imageView2.setImageResource(R.drawable.ic_app_placeholder);
				if (list != null) {
					Iterator it2 = list.iterator();
					while (it2.hasNext()) {
						RecordEntry recordEntry3 = (RecordEntry)it2.next();
						if (recordEntry3.compositeKey.equals(str3)) {
							// A load starts for every matching entry, so duplicate keys in the
							// cache start more than one load for this view.
							BitmapLoader.load(runtimeCardHolder.host.activity, ((DeviceProfile)this.items).userId, recordEntry3, new ShortcutIconCallback(this, str3, view4, imageView2));
						}
					}
				}
				// Rows cannot be tapped while RuntimeManager reports busy, and they are enabled
				// again at the next bind.
				view4.setEnabled(!RuntimeManager.getInstance(runtimeCardHolder.host.activity).busy);
				view4.setOnClickListener(new ListItemClickListener(this, (DeviceProfile)this.items, str3));
				DeviceProfile deviceProfile2 = (DeviceProfile)this.items;
				view4.setOnLongClickListener(new ItemLongClickListener(this, deviceProfile2, str3));
				// Replace any accessibility action with the same id by the remove-from-quick-launch action
				AccessibilityAction defaultAction = AccessibilityAction.defaultAction;
				String removeDescription = runtimeCardHolder.host.activity.getString(R.string.quick_launch_remove_description, str4);
				DeviceProfile deviceProfile3 = (DeviceProfile)this.items;
				FileCopyTask fileCopyTask = new FileCopyTask(this, deviceProfile3, str3);
				AccessibilityAction removeAction = new AccessibilityAction(null, defaultAction.id, removeDescription, fileCopyTask, defaultAction.argumentClass);
				// Makes sure a compat delegate is installed. It reuses the wrapper behind a
				// platform delegate, wraps any other delegate, or creates a fresh one when the
				// view has none.
				View.AccessibilityDelegate delegate = ViewCompat.getAccessibilityDelegate(view4);
				AccessibilityDelegateCompat delegateWrapper = null;
				if (delegate != null) {
					if (delegate instanceof PlatformAccessibilityDelegate) {
						delegateWrapper = ((PlatformAccessibilityDelegate)delegate).wrapper;
					} else {
						delegateWrapper = new AccessibilityDelegateCompat(delegate);
					}
				}
				ViewCompat.setAccessibilityDelegate(view4, delegateWrapper == null ? new AccessibilityDelegateCompat() : delegateWrapper);
				int actionId = removeAction.getId();
				List actionList = ViewCompat.getAccessibilityActions(view4);
				// Removes an earlier action with the same id, so rebinding a recycled view does
				// not stack duplicate remove actions.
				for (int j = 0; j < actionList.size(); j++) {
					if (((AccessibilityAction)actionList.get(j)).getId() == actionId) {
						actionList.remove(j);
						break;
					}
				}
				ViewCompat.getAccessibilityActions(view4).add(removeAction);
				// Tells accessibility services that the view's actions changed.
				ViewCompat.sendAccessibilityStateChanged(view4, 0);
				break;
			default:
				SharedFilesPresenter sharedFilesPresenter = (SharedFilesPresenter)obj;
				ServiceStarter serviceStarter = sharedFilesPresenter.browseState;
				MainActivity mainActivity = sharedFilesPresenter.activity;
				// Position 0 is the header and needs no binding; file rows are shifted by one, so
				// position 3 reads items index 2.
				if (position != 0) {
					FileInfo fileInfo = (FileInfo)((ArrayList)this.items).get(position - 1);
					View view5 = baseCardHolder.itemView;
					((TextView)view5.findViewById(R.id.title)).setText(fileInfo.name);
					String formatFileSize = fileInfo.isDirectory ? mainActivity.getString(R.string.folder) : Formatter.formatFileSize(mainActivity, fileInfo.size);
					((TextView)view5.findViewById(R.id.summary)).setText(formatFileSize);
					((ImageView)view5.findViewById(R.id.icon)).setImageResource(fileInfo.isDirectory ? R.drawable.ic_action_folder : R.drawable.ic_shared_file);
					((ImageView)view5.findViewById(R.id.icon)).setImageTintList(ColorStateList.valueOf(FeatureFlags.resolveColor(view5.getContext(), AppResources.resolveViewAttrOrThrow(view5, R.attr.colorPrimary))));
					((TextView)view5.findViewById(R.id.action)).setText(fileInfo.isDirectory ? R.string.open_folder : R.string.file_actions);
					// While wasEnabled is set, rows work in selection mode: the checkbox is shown
					// and the per-file action button is hidden.
					view5.findViewById(R.id.action).setVisibility(serviceStarter.wasEnabled ? View.GONE : View.VISIBLE);
					MaterialCheckBox materialCheckBox = (MaterialCheckBox)view5.findViewById(R.id.shared_file_selected);
					materialCheckBox.setVisibility(serviceStarter.wasEnabled ? View.VISIBLE : View.GONE);
					// The file counts as selected only when the map entry under its name holds the
					// same fileKey; a file with the same name but another key shows unchecked.
					boolean equals = fileInfo.fileKey.equals(((LinkedHashMap)serviceStarter.readyCallback).get(fileInfo.name));
					materialCheckBox.setChecked(equals);
					materialCheckBox.setContentDescription(mainActivity.getString(R.string.shared_select_named, fileInfo.name));
					// Selection cannot be changed while the session view model reports locked.
					materialCheckBox.setEnabled(!mainActivity.sessionViewModel.isLocked());
					materialCheckBox.setOnClickListener(new SharedFileClick(this, fileInfo, (byte) 0));
					((MaterialCardView)view5).setCardBackgroundColor(FeatureFlags.resolveColor(view5.getContext(), AppResources.resolveViewAttrOrThrow(view5, equals ? R.attr.colorSecondaryContainer : R.attr.colorSurfaceContainer)));
					view5.setOnClickListener(new ListItemClickListener(this, fileInfo, view5, (byte) 2));
					view5.setOnLongClickListener(new SharedFileLongClick(this, fileInfo));
					view5.findViewById(R.id.action).setOnClickListener(new SharedFileClick(this, fileInfo, (byte) 1));
				}
				break;
		}
	}

	@Override
	public void onBindViewHolder(BaseCardHolder baseCardHolder, int position, List list) {
		// Only VM cards handle payloads here; every other kind defers to the base adapter.
		if (this.kind != 2) {
			super.onBindViewHolder(baseCardHolder, position, list);
		} else {
			RuntimeCardHolder runtimeCardHolder = (RuntimeCardHolder)baseCardHolder;
			// An empty payload list means a full rebind, and any payload triggers the lighter
			// updateCard; the payload contents themselves are never inspected.
			if (list.isEmpty()) {
				runtimeCardHolder.bind((DeviceProfile)((ArrayList)this.items).get(position));
			} else {
				runtimeCardHolder.updateCard((DeviceProfile)((ArrayList)this.items).get(position));
			}
		}
	}
}
