/*
 * Finds the launcher activity named in the manifest, or uses MainActivity with a hand-made
 * MAIN/LAUNCHER intent, and runs it through create, start, resume and visible. A RuntimeException
 * is printed as a chain of causes instead of failing the run. The decor view is then sized to the
 * display, drawn into an ARGB bitmap and saved as PNG, and its tree is walked to print the visible
 * texts.
 */
package com.dalbelix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android does (the Application, then the manifest's launcher activity through create, start and
 * resume), draws the window into a PNG and prints the texts on screen. Not a test: run it with
 * {@code mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}; the picture goes to the path in the
 * system property {@code start.png} (default {@code target/start.png}).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = MainActivity.class;
        // The component's class name is loaded by reflection, and asSubclass throws
        // ClassCastException unless it names an Activity subclass.
        if (launch != null && launch.getComponent() != null) {
            launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        } else {
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, launcher);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch);
        try {
            controller.create().start().resume().visible();
        } catch (RuntimeException stop) {
            // Where a hidden value stops the start (the VM catalog does), show how far the window got.
            System.out.println("The start stopped at:");
            for (Throwable cause = stop; cause != null; cause = cause.getCause()) {
                // Each printed line shows the top frame of one cause, from the outermost exception
                // down to the root.
                System.out.println("  " + cause.getClass().getName() + " at " + cause.getStackTrace()[0]);
            }
        }
        Activity activity = controller.get();

        View decor = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Measuring with EXACTLY specs and laying out at 0,0 gives the decor the full display
        // size, so it fills the bitmap of the same size; a view that was never laid out has zero
        // size and would draw nothing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        // getAbsoluteFile is needed because a bare relative name has no parent; creating the
        // folder lets the stream below open the file.
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window of " + launcher.getName() + " (" + width + "x" + height + ") drawn into " + png.getAbsolutePath());
        System.out.println("Texts on screen:");
        printTexts(decor);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE skips its whole subtree, so nothing under a hidden parent is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        CharSequence description = view.getContentDescription();
        // Content descriptions go in brackets, and only for views that are not TextViews, so no
        // TextView is printed twice.
        if (!(view instanceof TextView) && description != null && description.length() > 0) {
            System.out.println("  [" + description + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                printTexts(group.getChildAt(index));
            }
        }
    }
}
