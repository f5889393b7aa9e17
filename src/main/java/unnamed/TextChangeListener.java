/*
 * Routes TextWatcher callbacks to one of several owners chosen by type. Type 0 forwards before and
 * after events to a Presenter's edit helper. Type 1 saves a FormState answer, type 2 filters a
 * QuickLaunchPanel, and any other value refreshes a VmEditorFragment's device summary. target must
 * be the class that matches type, or the casts throw ClassCastException.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.dalbelix.app.x86_64.R;

import java.util.Locale;

public final class TextChangeListener implements TextWatcher {
   /**
    * Selects which class target is cast to in every callback.
    */
   public final byte type;
   public final Object target;


   public TextChangeListener(Object target, byte type) {
      this.type = type;
      this.target = target;
   }

   private final void onInputChanged(int start, int before, int count, CharSequence text) {
   }

   private final void onInputBefore(int start, int before, int count, CharSequence text) {
   }

   private final void onEditDone(Editable editable) {
   }

   private final void onEditStart(Editable editable) {
   }

   private final void onEditEnd(Editable editable) {
   }

   private final void onInputAfter(int start, int before, int count, CharSequence text) {
   }

   private final void onInputSpan(int start, int before, int count, CharSequence text) {
   }

   @Override
   public final void afterTextChanged(Editable editable) {
      switch(this.type) {
      case 0:
         ((Presenter)this.target).getEditHelper().onTextAfter();
         return;
      default:
      }
   }

   @Override
   public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
      switch(this.type) {
      case 0:
         ((Presenter)this.target).getEditHelper().onTextBefore();
         return;
      default:
      }
   }

   @Override
   public final void onTextChanged(CharSequence text, int start, int before, int count) {
      byte kind = this.type;
      Object owner = this.target;
      switch(kind) {
      // Type 0 reacts only before and after a change, not during it.
      case 0:
         break;
      case 1:
         FormState question = (FormState)owner;
         // While updatingQuestion is set, changes are neither saved nor clear the error.
         if(!question.updatingQuestion) {
            // Answers are keyed by tutorialType, so a later edit for the same type overwrites the
            // earlier one.
            question.savedAnswers.put(question.tutorialType, text.toString());
            question.binding.questionInput.setError((CharSequence)null);
         }
         break;
      case 2:
         QuickLaunchPanel panel = (QuickLaunchPanel)owner;
         // Locale.ROOT keeps lowercasing independent of the device language, avoiding mappings
         // such as the Turkish dotless i.
         panel.searchQuery = text.toString().toLowerCase(Locale.ROOT);
         panel.rebuildList();
         break;
      default:
         Object[] args = new Object[2];
         VmEditorFragment fragment = (VmEditorFragment)owner;
         TextView summary = (TextView)fragment.rootView.findViewById(R.id.device_summary);
         args[0] = fragment.getFieldText(R.id.device_brand);
         args[1] = fragment.getFieldText(R.id.device_model);
         // The summary is rebuilt from the current brand and model field text on every change.
         summary.setText(AppResources.sAppContext.getString(R.string.details_pair, args));
      }

   }
}
