/*
 * A card view holder for one environment setup check. bind fills in the title, the category label,
 * a formatted description and a status text. It colours these from theme attributes, based on
 * whether the item is blocking and on its check state. It also wires the guide button to a
 * ClickDispatcher that carries this holder and the category.
 */
package unnamed;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.dalbelix.app.x86_64.R;

public final class SetupItemHolder extends BaseCardHolder {
	public final EnvironmentSetupAdapter callback;
	public final CheckItemViews binding;

	public SetupItemHolder(EnvironmentSetupAdapter callback, CheckItemViews binding) {
		super((MaterialCardView) binding.card);
		this.callback = callback;
		this.binding = binding;
	}

	public final void bind(VmRepository binding, CheckItem item, SettingsDialogType settingCategory, String tag) {
		// The views come from the VmRepository parameter, which shadows the binding field. Each of
		// its fields is cast to the view type it is used as here.
		var tvTitle = (TextView) binding.prefs;
		var root = (LinearLayout) binding.context;
		var btSolution = (MaterialButton) binding.vmsDir;
		var tvSolution = (TextView) binding.vmMap;

		tvTitle.setText(tag);
		var tvTitleSecondary = (TextView) binding.selectedId;
		tvTitleSecondary.setText(settingCategory.labelRes);

		var tvDesc = (TextView) binding.vmListLive;
		// The description format takes one argument, item.arg.
		tvDesc.setText(tvDesc.getContext().getString(item.formatRes /* 待检查项的描述。可能带参数 */, item.arg));

		CheckState state = item.state;
		// The status text is chosen by the enum's ordinal, so reordering the CheckState constants
		// changes which text is shown. Only ordinal 0 depends on the category: DEVELOPER shows
		// enabled and others show complete. Ordinals 4 and above show unsupported.
		int stateText = switch (state.ordinal()) {
			case 0 -> (settingCategory == SettingsDialogType.DEVELOPER ? R.string.setup_enabled : R.string.setup_complete); // 已启用/已完成
			case 1 -> R.string.setup_not_enabled; // 未启用
			case 2 -> R.string.check_state_action;
			case 3 -> R.string.setup_unconfirmed; // 未确认
			default -> R.string.check_state_unsupported;
		};
		boolean nonOptional = ExecutorHolder.isBlocking(item);
		int solutionText;
		// A blocking item shows the required text whatever its state; for example, a blocking item
		// in state 1 shows required rather than not enabled.
		if (nonOptional) {
			solutionText = R.string.setup_required; // 必须
		} else {
			solutionText = stateText;
		}

		boolean errorTextColor = nonOptional;
		tvTitleSecondary.setTextColor(ThemeColors.getColorStateList(tvTitleSecondary.getContext(),
				AppResources.resolveViewAttrOrThrow(tvTitleSecondary, errorTextColor /* 不可选时 */ ? R.attr.colorError : R.attr.colorOnSurface)
		));
		tvDesc.setTextColor(ThemeColors.getColorStateList(tvDesc.getContext(),
				AppResources.resolveViewAttrOrThrow(tvDesc, errorTextColor ? R.attr.colorError : R.attr.colorOnSurfaceVariant)
		));
		tvSolution.setText(solutionText);
		// The ACTION state takes the primary colour even for a blocking item, overriding the error
		// colour that the other two views use.
		tvSolution.setTextColor(ThemeColors.getColorStateList(tvSolution.getContext(),
				AppResources.resolveViewAttrOrThrow(tvSolution,
						state == CheckState.ACTION ?
								R.attr.colorPrimary
								:
								(errorTextColor ? R.attr.colorError : R.attr.colorOnSurfaceVariant)
				)
		));
		btSolution.setContentDescription(root.getContext().getString(
				R.string.setup_guide_description,
				root.getContext().getString(settingCategory.labelRes)
		));
		// The listener is replaced on every bind, so a recycled holder acts on its current
		// category. The byte 1 selects the dispatcher's action.
		btSolution.setOnClickListener(new ClickDispatcher(this, settingCategory, (byte) 1));
	}
}
