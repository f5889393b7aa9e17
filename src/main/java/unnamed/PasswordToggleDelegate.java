package unnamed;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.dalbelix.app.x86_64.R;

/**
 * End-icon delegate showing an "eye" icon that toggles password visibility of the attached
 * EditText.
 */
public final class PasswordToggleDelegate extends EndIconDelegate {

  // Drawable for the end icon; {@code design_password_eye} unless the constructor is given another.
  public int iconResId;

  // The EditText the end icon is attached to.
  public EditText editText;

  // Click listener installed on the end icon view.
  public final SettingsActionClickListener toggleListener = new SettingsActionClickListener(this, (byte)5);

  public PasswordToggleDelegate(EndIconContext uiBridge, int iconResId) {
    super(uiBridge);
    this.iconResId = R.drawable.design_password_eye;
    if (iconResId != 0) {
      this.iconResId = iconResId;
    }
  }

  @Override
  public int getIconDrawableRes() {
    return iconResId;
  }

  @Override
  public int getContentDescriptionRes() {
    return R.string.password_toggle_content_description;
  }

  @Override
  public boolean isIconEnabled() {
    return true;
  }

  @Override
  public boolean isPasswordShown() {
    // Currently visible == the attached transformation method is NOT a PasswordTransformationMethod.
    return !(editText != null && editText.getTransformationMethod() instanceof PasswordTransformationMethod);
  }

  @Override
  public void refreshState() {
    onToggled();
  }

  @Override
  public void maskIfPasswordInput() {
    if (editText == null) {
      return;
    }
    int inputType = editText.getInputType();
    // 16, 128, 144 and 224 are TYPE_NUMBER_VARIATION_PASSWORD, TYPE_TEXT_VARIATION_PASSWORD,
    // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD and TYPE_TEXT_VARIATION_WEB_PASSWORD; on a match the
    // text is masked.
    if (inputType == 16 || inputType == 128 || inputType == 144 || inputType == 224) {
      editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
  }

  @Override
  public View.OnClickListener getOnIconClickListener() {
    return toggleListener;
  }

  @Override
  public void onEditTextAttached(EditText editText) {
    this.editText = editText;
    onToggled();
  }

  @Override
  public void maskPassword() {
    // Unlike maskIfPasswordInput(), masks regardless of the input type.
    if (editText == null) {
      return;
    }
    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
  }
}
