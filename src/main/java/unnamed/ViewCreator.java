/*
 * Creates views during layout inflation. The factory methods return app widget subclasses for
 * common tags. createView loads any other View class by name, optionally prefixed, and caches its
 * (Context, AttributeSet) constructor in a static cache keyed by name. It then instantiates the
 * class with the instance's constructorArgs, which the caller must fill with the Context and
 * AttributeSet beforehand, because nothing here sets them.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.dalbelix.app.x86_64.R;

import java.lang.reflect.Constructor;

public class ViewCreator {
	/**
	 * This is the constructor shape looked up by reflection, and it matches the two slots of
	 * constructorArgs.
	 */
	public static final Class<?>[] CONSTRUCTOR_SIGNATURE = { Context.class, AttributeSet.class };
	public static final int[] ON_CLICK_ATTRS = { android.R.attr.onClick };
	public static final int[] ACCESSIBILITY_HEADING_ATTRS = { android.R.attr.accessibilityHeading };
	public static final int[] PANE_TITLE_ATTRS = { android.R.attr.accessibilityPaneTitle };
	public static final int[] SCREEN_READER_FOCUSABLE_ATTRS = { android.R.attr.screenReaderFocusable };
	public static final ConstructorCache CONSTRUCTOR_CACHE = new ConstructorCache(0);
	public static final String[] WIDGET_PACKAGE_PREFIXES = { "android.widget.", "android.view.", "android.webkit." };

	/**
	 * The same array is reused for every createView call on this instance.
	 */
	public final Object[] constructorArgs = new Object[2];

	public PrefixTextView createTextView(Context context, AttributeSet attrs) {
		return new PrefixTextView(context, attrs);
	}

	public CompatCheckBox createCheckBox(Context context, AttributeSet attrs) {
		return new CompatCheckBox(context, attrs, R.attr.checkboxStyle);
	}

	public DropdownBase createAutoCompleteTextView(Context context, AttributeSet attrs) {
		return new DropdownBase(context, attrs);
	}

	public StyledButton createButton(Context context, AttributeSet attrs) {
		return new StyledButton(context, attrs, R.attr.buttonStyle);
	}

	public AppCompatRadioButton createRadioButton(Context context, AttributeSet attrs) {
		return new AppCompatRadioButton(context, attrs);
	}

	/**
	 * Create a new instance of the requested view. If a failure occurs, return null.
	 */
	public final View createView(Context context, String name, String prefix) {
		Constructor<? extends View> constructor = (Constructor<? extends View>) CONSTRUCTOR_CACHE.get(name);
		try {
			if (constructor == null) {
				// Class not found in the cache, see if it's real, and try to add it
				Class<? extends View> clazz = Class.forName(prefix != null ? (prefix + name) : name, false, context.getClassLoader()).asSubclass(View.class);
				constructor = clazz.getConstructor(CONSTRUCTOR_SIGNATURE);
				// The cache key is the bare name without its prefix, so whichever prefix first
				// resolves a name supplies the constructor for later calls, whatever prefix they
				// pass.
				CONSTRUCTOR_CACHE.put(name, constructor);
			}
			constructor.setAccessible(true);
			return constructor.newInstance(constructorArgs);
		} catch (Exception e) {
			// A missing class, a missing constructor or a constructor that throws all end here, so
			// null means no view could be made from this name and prefix.
			return null;
		}
	}
}
