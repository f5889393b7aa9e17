/*
 * Collects static helpers for four jobs. parsePathData and applyPathData turn a vector path string
 * into segments and then draw them onto an android.graphics.Path. The theme and TypedArray helpers
 * resolve colors, drawables, dimensions and text metrics. readMetadata pulls a metadata block from
 * a memory-mapped file that has a table directory. The remaining helpers maintain directory trees
 * whose per-entry metadata lives in an extended attribute or in a side file keyed by device and
 * inode. Of those, copyTreeRecursive copies entries with their metadata, syncDirectory and
 * replaceDirectoryWithCopy copy into a staging path and swap it in with atomic renames, and
 * deleteEntry and replaceFile drop side files only when no other hard link needs them.
 * transferDocumentTree lists a document tree and sends its matching files through GuestControl
 * requests, re-checking cancellation and a RuntimeManager generation between steps.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.icu.text.DecimalFormatSymbols;
import android.icu.util.ULocale;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.SavedStateHandleController;
import androidx.savedstate.SavedStateRegistry;

import com.dalbelix.app.apps.GuestControl;
import com.dalbelix.app.x86_64.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Apart from the abstract findViewById and hasView, which subclasses implement, every member is
 * static, and the static fields below are shared by all callers in the process.
 */
public abstract class AppResources {
    /**
     * Starts true and is cleared for good by setTransitionGroupCompat the first time the framework
     * call turns out to be missing, so later calls on older SDKs skip the attempt.
     */
    public static boolean sFrameworkCallEnabled = true;
    /**
     * Must be set before getLocalizedQuantityString runs; it supplies resources when the preferred
     * locale's likely script matches the expected script.
     */
    public static Context sAppContext;
    /**
     * Supplies resources to getLocalizedQuantityString for every other script, so it too must be
     * set before that call.
     */
    public static Context sFallbackContext;

    /**
     * Splits a path string into segments, each holding a command letter and its numbers, and the
     * result feeds applyPathData. A segment runs from one command letter up to the next, so
     * "M10,20L30 40z" yields M[10,20], L[30,40] and z with no numbers. A malformed number raises
     * RuntimeException naming the segment text.
     */
    public static PathSegment[] parsePathData(String str) {
        ArrayList arrayList = new ArrayList<>();
        int start = 0;
        int end;
        // Each outer pass starts one past the letter that began the segment, so that letter is
        // never mistaken for the segment's end.
        for (end = 1; end < str.length(); end++) {
            // advance to the next command letter (an exponent 'e'/'E' is not a command)
            for (; end < str.length(); end++) {
                char charAt = str.charAt(end);
                if (((charAt - 'Z') * (charAt - 'A') <= 0 || (charAt - 'z') * (charAt - 'a') <= 0) && charAt != 'e'
                        && charAt != 'E') {
                    break;
                }
            }
            // Whitespace around a segment is dropped, and a run that is empty after trimming, such
            // as leading spaces, adds nothing.
            String trim = str.substring(start, end).trim();
            if (!trim.isEmpty()) {
                float[] values;
                // Close commands take no numbers, so they get an empty array without scanning.
                if (trim.charAt(0) != 'z' && trim.charAt(0) != 'Z') {
                    try {
                        // Sized to the segment length because a segment cannot hold more numbers
                        // than characters; resizeFloatArray trims it to count afterwards.
                        float[] results = new float[trim.length()];
                        int totalLength = trim.length();
                        int count = 0;
                        // Index 0 is the command letter, so number scanning starts at 1.
                        int startPosition = 1;
                        while (startPosition < totalLength) {
                            boolean isPrevExponential = false;
                            boolean seenDot = false;
                            boolean foundSeparator = false;
                            boolean endWithNegOrDot = false;
                            int currentIndex;
                            // Scans one number and stops at a space or comma, at a '-' that is
                            // neither first nor right after an exponent, or at a second '.'. So
                            // "10-5" gives 10 and -5, "1.5.5" gives 1.5 and .5, and "1e-3" stays
                            // one number.
                            for (currentIndex = startPosition; currentIndex < trim.length(); currentIndex++) {
                                char charAt = trim.charAt(currentIndex);
                                if (charAt != ' ') {
                                    if (charAt != 'E' && charAt != 'e') {
                                        switch (charAt) {
                                            case ',':
                                                isPrevExponential = false;
                                                foundSeparator = true;
                                                break;
                                            case '-':
                                                if (currentIndex != startPosition && !isPrevExponential) {
                                                    isPrevExponential = false;
                                                    foundSeparator = true;
                                                    endWithNegOrDot = true;
                                                    break;
                                                }
                                                isPrevExponential = false;
                                                break;
                                            case '.':
                                                if (!seenDot) {
                                                    isPrevExponential = false;
                                                    seenDot = true;
                                                    break;
                                                }
                                                isPrevExponential = false;
                                                foundSeparator = true;
                                                endWithNegOrDot = true;
                                                break;
                                            default:
                                                isPrevExponential = false;
                                                break;
                                        }
                                    } else {
                                        // Remembered so that a '-' right after it is read as the
                                        // exponent's sign, not as the start of a new number.
                                        isPrevExponential = true;
                                    }
                                } else {
                                    isPrevExponential = false;
                                    foundSeparator = true;
                                }
                                if (foundSeparator) {
                                    break;
                                }
                            }
                            // Back-to-back separators such as ", " produce an empty range, which
                            // is skipped rather than parsed.
                            if (startPosition < currentIndex) {
                                results[count] = Float.parseFloat(trim.substring(startPosition, currentIndex));
                                count++;
                            }
                            // a '-' or second '.' starts the next number, so it is not skipped
                            if (endWithNegOrDot) {
                                startPosition = currentIndex;
                            } else {
                                startPosition = currentIndex + 1;
                            }
                        }
                        values = resizeFloatArray(results, count);
                    } catch (NumberFormatException e) {
                        throw new RuntimeException("error in parsing \"" + trim + "\"", e);
                    }
                } else {
                    values = new float[0];
                }
                arrayList.add(new PathSegment(trim.charAt(0), values));
            }
            start = end;
        }
        // A final one-character segment, usually a trailing close, is not added inside the loop.
        // end minus start equals 1 here only when the last letter sat at the final index: for "M1
        // 2z", start is 4 and end is 5, so z is added with no numbers.
        if (end - start == 1 && start < str.length()) {
            arrayList.add(new PathSegment(str.charAt(start), new float[0]));
        }
        return (PathSegment[]) arrayList.toArray(new PathSegment[0]);
    }

    /**
     * Returns a new array of length i holding the first min(i, length) values and zero-padded when
     * it grows; a negative i raises IllegalArgumentException. Example: [1,2,3] with i=2 gives
     * [1,2].
     */
    public static float[] resizeFloatArray(float[] fArr, int i) {
        if (i < 0) {
            throw new IllegalArgumentException();
        } else if (fArr.length < 0) {
            throw new ArrayIndexOutOfBoundsException();
        } else {
            int min = Math.min(i, fArr.length);
            float[] fArr2 = new float[i];
            System.arraycopy(fArr, 0, fArr2, 0, min);
            return fArr2;
        }
    }

    /**
     * Replays parsed segments onto path, carrying the current point, the last control point and
     * the sub-path start from one segment to the next. Uppercase commands use absolute coordinates
     * and lowercase ones are relative to the current point. Numbers are consumed in groups of the
     * command's arity, so L with four numbers draws two lines.
     */
    public static void applyPathData(PathSegment[] pathSegmentArr, android.graphics.Path path) {
        // current point, last control point and start of the current sub-path
        float[] state = new float[6];
        // Starts as a move, so a leading S or T has no earlier curve to reflect.
        char previous = 'm';
        for (PathSegment pathSegment : pathSegmentArr) {
            char cmd = pathSegment.type;
            float[] params = pathSegment.params;
            float currentX = state[0];
            float currentY = state[1];
            float ctrlX = state[2];
            float ctrlY = state[3];
            float startX = state[4];
            float startY = state[5];
            int increment;
            // Sets how many numbers one repetition consumes: 7 for arcs, 6 for cubics, 4 for
            // quadratics and smooth cubics, 1 for horizontal or vertical lines, and 2 for
            // everything else, including moves, lines and smooth quadratics.
            switch (cmd) {
                case 'A':
                case 'a':
                    increment = 7;
                    break;
                case 'C':
                case 'c':
                    increment = 6;
                    break;
                case 'H':
                case 'V':
                case 'h':
                case 'v':
                    increment = 1;
                    break;
                case 'Q':
                case 'S':
                case 'q':
                case 's':
                    increment = 4;
                    break;
                case 'Z':
                case 'z':
                    // Closing returns the pen to the sub-path start, and moveTo there makes the
                    // next command continue from that point; the control point is reset so that a
                    // following S or T does not reflect a stale control.
                    path.close();
                    path.moveTo(startX, startY);
                    currentX = startX;
                    ctrlX = currentX;
                    currentY = startY;
                    ctrlY = currentY;
                    // falls through
                default:
                    increment = 2;
                    break;
            }
            // Repeats the command once per group of increment numbers, and the current point is
            // updated after each group.
            for (int k = 0; k < params.length; k += increment) {
                float nextX;
                float nextY;
                switch (cmd) {
                    case 'A':
                        // Absolute arc from the current point to (params[k+5], params[k+6]), with
                        // radii, rotation and the two flags taken from the first five numbers; the
                        // end point also becomes the stored control point.
                        PathSegment.drawArc(path, currentX, currentY, params[k + 5], params[k + 6], params[k],
                                params[k + 1], params[k + 2], params[k + 3] != 0.0F, params[k + 4] != 0.0F);
                        ctrlX = params[k + 5];
                        nextY = params[k + 6];
                        ctrlY = nextY;
                        nextX = ctrlX;
                        break;
                    case 'C':
                        path.cubicTo(params[k], params[k + 1], params[k + 2], params[k + 3], params[k + 4],
                                params[k + 5]);
                        nextX = params[k + 4];
                        nextY = params[k + 5];
                        ctrlX = params[k + 2];
                        ctrlY = params[k + 3];
                        break;
                    case 'H':
                        nextY = currentY;
                        path.lineTo(params[k], nextY);
                        nextX = params[k];
                        break;
                    case 'L':
                        path.lineTo(params[k], params[k + 1]);
                        nextX = params[k];
                        nextY = params[k + 1];
                        break;
                    case 'M':
                        nextX = params[k];
                        nextY = params[k + 1];
                        // Coordinate pairs after the first in a move are drawn as lines, and only
                        // the first pair sets a new sub-path start.
                        if (k > 0) {
                            path.lineTo(nextX, nextY);
                        } else {
                            path.moveTo(nextX, nextY);
                            startX = nextX;
                            startY = nextY;
                        }
                        break;
                    case 'Q':
                        path.quadTo(params[k], params[k + 1], params[k + 2], params[k + 3]);
                        ctrlX = params[k];
                        ctrlY = params[k + 1];
                        nextX = params[k + 2];
                        nextY = params[k + 3];
                        break;
                    case 'S':
                        // A smooth cubic's first control point is the previous control reflected
                        // through the current point, but only after a cubic: current (10,10) with
                        // last control (6,8) gives (14,12). Otherwise the current point itself is
                        // used.
                        if (previous == 'c' || previous == 's' || previous == 'C' || previous == 'S') {
                            currentX = currentX * 2.0F - ctrlX;
                            currentY = currentY * 2.0F - ctrlY;
                        }
                        path.cubicTo(currentX, currentY, params[k], params[k + 1], params[k + 2], params[k + 3]);
                        ctrlX = params[k];
                        ctrlY = params[k + 1];
                        nextX = params[k + 2];
                        nextY = params[k + 3];
                        break;
                    case 'T':
                        // Applies the same reflection for smooth quadratics, only after a
                        // quadratic, and the reflected point becomes the stored control for the
                        // next T.
                        if (previous == 'q' || previous == 't' || previous == 'Q' || previous == 'T') {
                            currentX = currentX * 2.0F - ctrlX;
                            currentY = currentY * 2.0F - ctrlY;
                        }
                        path.quadTo(currentX, currentY, params[k], params[k + 1]);
                        nextX = params[k];
                        nextY = params[k + 1];
                        ctrlX = currentX;
                        ctrlY = currentY;
                        break;
                    case 'V':
                        nextX = currentX;
                        path.lineTo(nextX, params[k]);
                        nextY = params[k];
                        break;
                    case 'a':
                        // Relative arc: the end point is offset from the current point and handed
                        // to drawArc in absolute coordinates.
                        PathSegment.drawArc(path, currentX, currentY, params[k + 5] + currentX,
                                params[k + 6] + currentY, params[k], params[k + 1], params[k + 2],
                                params[k + 3] != 0.0F, params[k + 4] != 0.0F);
                        nextX = currentX + params[k + 5];
                        nextY = currentY + params[k + 6];
                        ctrlX = nextX;
                        ctrlY = nextY;
                        break;
                    case 'c':
                        path.rCubicTo(params[k], params[k + 1], params[k + 2], params[k + 3], params[k + 4],
                                params[k + 5]);
                        // Control points are stored in absolute terms even for relative commands,
                        // so later reflections work the same way after either form.
                        ctrlX = params[k + 2] + currentX;
                        ctrlY = params[k + 3] + currentY;
                        nextX = currentX + params[k + 4];
                        nextY = currentY + params[k + 5];
                        break;
                    case 'h':
                        path.rLineTo(params[k], 0.0F);
                        nextX = currentX + params[k];
                        nextY = currentY;
                        break;
                    case 'l':
                        path.rLineTo(params[k], params[k + 1]);
                        nextX = currentX + params[k];
                        nextY = currentY + params[k + 1];
                        break;
                    case 'm':
                        nextX = currentX + params[k];
                        nextY = currentY + params[k + 1];
                        if (k <= 0) {
                            path.rMoveTo(params[k], params[k + 1]);
                            startX = nextX;
                            startY = nextY;
                        } else {
                            path.rLineTo(params[k], params[k + 1]);
                        }
                        break;
                    case 'q':
                        path.rQuadTo(params[k], params[k + 1], params[k + 2], params[k + 3]);
                        ctrlX = params[k] + currentX;
                        ctrlY = params[k + 1] + currentY;
                        nextX = currentX + params[k + 2];
                        nextY = currentY + params[k + 3];
                        break;
                    case 's': {
                        float reflectX;
                        float reflectY;
                        // The relative reflection is the vector from the last control point to the
                        // current point: current (10,10) and control (6,8) give (4,2). With no
                        // preceding cubic it is (0,0), so the first control equals the current
                        // point.
                        if (previous != 'c' && previous != 's' && previous != 'C' && previous != 'S') {
                            reflectX = 0.0F;
                            reflectY = 0.0F;
                        } else {
                            reflectY = currentY - ctrlY;
                            reflectX = currentX - ctrlX;
                        }
                        path.rCubicTo(reflectX, reflectY, params[k], params[k + 1], params[k + 2], params[k + 3]);
                        ctrlX = params[k] + currentX;
                        ctrlY = params[k + 1] + currentY;
                        nextX = currentX + params[k + 2];
                        nextY = currentY + params[k + 3];
                        break;
                    }
                    case 't': {
                        float reflectX;
                        float reflectY;
                        if (previous != 'q' && previous != 't' && previous != 'Q' && previous != 'T') {
                            reflectY = 0.0F;
                            reflectX = 0.0F;
                        } else {
                            reflectX = currentX - ctrlX;
                            reflectY = currentY - ctrlY;
                        }
                        path.rQuadTo(reflectX, reflectY, params[k], params[k + 1]);
                        ctrlY = reflectY + currentY;
                        nextX = currentX + params[k];
                        nextY = currentY + params[k + 1];
                        ctrlX = reflectX + currentX;
                        break;
                    }
                    case 'v':
                        path.rLineTo(0.0F, params[k]);
                        nextX = currentX;
                        nextY = currentY + params[k];
                        break;
                    // Unrecognised letters draw nothing and leave the current point where it was.
                    default:
                        nextX = currentX;
                        nextY = currentY;
                        break;
                }
                currentX = nextX;
                currentY = nextY;
                // Updated per group so that a repeated S within one segment reflects the control
                // from the group before it.
                previous = cmd;
            }
            // Written back so the next segment starts from the state this one left.
            state[0] = currentX;
            state[1] = currentY;
            state[2] = ctrlX;
            state[3] = ctrlY;
            state[4] = startX;
            state[5] = startY;
            previous = pathSegment.type;
        }
    }

    /**
     * Overwrites file with everything read from inputStream in 1 KiB chunks. On any IOException it
     * logs and returns false, and the file may then hold partial content. StrictMode disk-write
     * checks are relaxed for this thread while it runs, and the input stream is not closed here.
     */
    public static boolean copyStreamToFile(File file, InputStream inputStream) {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            // Restores the caller's policy even on failure, so the relaxed policy does not carry
            // over to later work on this thread.
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Prefers loading by resource id through AppCompatResources. When the attribute has no
     * resource id, as for a literal color, or that lookup returns null, it falls back to the
     * TypedArray's own value, which is null when the attribute is absent.
     */
    public static ColorStateList getColorStateListFromAttr(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList colorStateList = androidx.appcompat.content.res.AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return typedArray.getColorStateList(index);
    }

    public static ColorStateList getColorStateListFromWrapper(Context context, TypedArrayWrapper options, int index) {
        // Unwraps the wrapper's array for the id lookup, while the fallback goes through the
        // wrapper's own getColorStateList.
        TypedArray typedArray = (TypedArray) options.array;
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList colorStateList = androidx.appcompat.content.res.AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return options.getColorStateList(index);
    }

    /**
     * Uses the same lookup order as getColorStateListFromAttr, but for drawables.
     */
    public static Drawable getDrawableFromAttr(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return typedArray.getDrawable(index);
    }

    /**
     * Maps the integer attribute values 3, 5, 9, 14, 15 and 16 to PorterDuff modes and returns
     * mode for any other value, so callers pass their current mode as the default.
     */
    public static PorterDuff.Mode getPorterDuffMode(int i, PorterDuff.Mode mode) {
        if (i == 3) {
            return PorterDuff.Mode.SRC_OVER;
        }
        if (i == 5) {
            return PorterDuff.Mode.SRC_IN;
        }
        if (i == 9) {
            return PorterDuff.Mode.SRC_ATOP;
        }
        switch (i) {
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return mode;
        }
    }

    /**
     * Checks only the Android namespace, so an attribute of the same name in another namespace
     * counts as absent.
     */
    public static boolean hasAttribute(XmlPullParser xmlPullParser, String name) {
        return xmlPullParser.getAttributeValue("http://schemas.android.com/apk/res/android", name) != null;
    }

    /**
     * Converts a single-bit flag from 1 to 512 into its bit position, so 64 gives 6. Any other
     * value, including combined bits such as 3, is passed to ErrorLogger.warn and yields 0.
     */
    public static int typeToIndex(int i) {
        if (i == 1) {
            return 0;
        }
        if (i == 2) {
            return 1;
        }
        if (i == 4) {
            return 2;
        }
        if (i == 8) {
            return 3;
        }
        if (i == 16) {
            return 4;
        }
        if (i == 32) {
            return 5;
        }
        if (i == 64) {
            return 6;
        }
        if (i == 128) {
            return 7;
        }
        if (i == 256) {
            return 8;
        }
        if (i == 512) {
            return 9;
        }
        ErrorLogger.warn(StringFormatter.withIndex(i, "type needs to be >= FIRST and <= LAST, type="));
        return 0;
    }

    public abstract View findViewById(int id);

    public abstract boolean hasView();

    /**
     * Returns the attribute's value only when it resolves to a boolean (TypedValue type 18); an
     * unresolved attribute or any other type gives defaultValue.
     */
    public static boolean getBooleanThemeAttr(Resources.Theme theme, int attr, boolean defaultValue) {
        TypedValue resolveThemeAttribute = resolveThemeAttribute(theme, attr);
        if (resolveThemeAttribute == null || resolveThemeAttribute.type != 18) {
            return defaultValue;
        }
        if (resolveThemeAttribute.data != 0) {
            return true;
        }
        return false;
    }

    /**
     * Follows references through to the final value and returns null when the theme does not
     * define attr.
     */
    public static TypedValue resolveThemeAttribute(Resources.Theme theme, int attr) {
        TypedValue typedValue = new TypedValue();
        if (theme.resolveAttribute(attr, typedValue, true)) {
            return typedValue;
        }
        return null;
    }

    /**
     * Accepts only decimal integer values (type 16); any other type, hexadecimal integers
     * included, falls back to defaultValue.
     */
    public static int getThemeInteger(Context context, int attr, int defaultValue) {
        TypedValue value = resolveThemeAttribute(context.getTheme(), attr);
        if (value != null && value.type == 16) {
            return value.data;
        }
        return defaultValue;
    }

    /**
     * True from a font scale of 1.3 upward, 1.3 itself included.
     */
    public static boolean isLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    /**
     * When the entry is a theme attribute reference (type 2), it is resolved against the context's
     * theme, and the temporary array is recycled before returning. Any other entry is read
     * directly from typedArray.
     */
    public static int getDimensionPixelSizeCompat(Context context, TypedArray typedArray, int index, int defaultValue) {
        TypedValue typedValue = new TypedValue();
        if (typedArray.getValue(index, typedValue) && typedValue.type == 2) {
            TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
            int dimensionPixelSize = obtainStyledAttributes.getDimensionPixelSize(0, defaultValue);
            obtainStyledAttributes.recycle();
            return dimensionPixelSize;
        }
        return typedArray.getDimensionPixelSize(index, defaultValue);
    }

    /**
     * Reads the size value from the style, trying index 4 of AttrSet.textAppearance before index
     * 2, and converts it to pixels; resId 0 or no value gives 0.
     */
    public static int getTextAppearanceSize(Context context, int resId) {
        if (resId != 0) {
            TypedArray array = context.obtainStyledAttributes(resId, AttrSet.textAppearance);
            TypedValue value = new TypedValue();
            boolean found = array.getValue(4, value);
            if (!found) {
                found = array.getValue(2, value);
            }
            array.recycle();
            if (found) {
                int complexUnit = value.getComplexUnit();
                int data = value.data;
                // Sp values (unit 2) are scaled by display density only, not by the font scale, so
                // 14sp at density 2.0 gives 28 pixels whatever the user's font size setting. Other
                // units use the standard conversion.
                if (complexUnit == 2) {
                    return Math.round(TypedValue.complexToFloat(data)
                            * context.getResources().getDisplayMetrics().density);
                }
                return TypedValue.complexToDimensionPixelSize(data, context.getResources().getDisplayMetrics());
            }
        }
        return 0;
    }

    /**
     * Without a theme, attributes are read unstyled; with one, theme values apply, with no default
     * style attribute or resource.
     */
    public static TypedArray obtainAttributes(Resources resources, Resources.Theme theme, AttributeSet set, int[] attrs) {
        if (theme == null) {
            return resources.obtainAttributes(set, attrs);
        }
        return theme.obtainStyledAttributes(set, attrs, 0, 0);
    }

    /**
     * A literal color value (types 28 to 31) is stored directly in the returned holder; otherwise
     * the referenced resource is inflated with the theme. A missing attribute, an inflation
     * failure or a null result all yield a holder built with 0 in the color position.
     */
    public static ComplexColorHolder getNamedComplexColor(TypedArray array, XmlPullParser parser, Resources.Theme theme,
            String attrName, int index) {
        if (parser.getAttributeValue("http://schemas.android.com/apk/res/android", attrName) != null) {
            TypedValue value = new TypedValue();
            array.getValue(index, value);
            int type = value.type;
            if (type >= 28 && type <= 31) {
                return new ComplexColorHolder(null, value.data, null);
            }
            Resources resources = array.getResources();
            int resourceId = array.getResourceId(index, 0);
            ComplexColorHolder color;
            try {
                color = ComplexColorHolder.inflate(resources, resourceId, theme);
            } catch (Exception e) {
                Log.e("ComplexColorCompat", "Failed to inflate ComplexColor.", e);
                color = null;
            }
            if (color != null) {
                return color;
            }
        }
        return new ComplexColorHolder(null, 0, null);
    }

    /**
     * Accepts 1024 through 65535 inclusive, so ports below 1024 are rejected along with
     * out-of-range values.
     */
    public static boolean isValidPort(int port) {
        return port >= 1024 && port <= 65535;
    }

    /**
     * Returns the trimmed value as a port only when it matches the expected pattern and passes
     * isValidPort. Otherwise a warning goes to ErrorLogger.warn and 0 is returned, and null input
     * takes the same warning path.
     */
    public static int parsePort(String value) {
        if (value != null && value.trim().matches(StringDecoder.decode(new byte[]{}, ""))) {
            int port = Integer.parseInt(value.trim());
            if (isValidPort(port)) {
                return port;
            }
            ErrorLogger.warn(StringDecoder.decode(new byte[]{}, ""));
            return 0;
        }
        ErrorLogger.warn(StringDecoder.decode(new byte[]{}, ""));
        return 0;
    }

    /**
     * Throws NullPointerException carrying message when obj is null, and does nothing otherwise.
     */
    public static void requireNonNull(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * A true condition returns at once; a false one hands message to ErrorLogger.warn.
     */
    public static void checkArgument(String message, boolean condition) {
        if (condition) {
            return;
        }
        ErrorLogger.warn(message);
    }

    /**
     * Linear interpolation: fraction 0 gives start and 1 gives end, and 0.25 between 10 and 20
     * gives 12.5. Fractions outside 0 to 1 extrapolate.
     */
    public static float lerp(float start, float end, float fraction) {
        return fraction * end + (1.0F - fraction) * start;
    }

    /**
     * Maps a primitive class to its wrapper, void included, so int gives Integer, and returns
     * reference types unchanged. The descriptor must be a TypeReference or the cast fails.
     */
    public static final Class getJavaObjectType(TypeDescriptor descriptor) {
        Class type = ((TypeReference) descriptor).getJavaClass();
        if (type.isPrimitive()) {
            switch (type.getName()) {
                case "double":
                    return Double.class;
                case "int":
                    return Integer.class;
                case "byte":
                    return Byte.class;
                case "char":
                    return Character.class;
                case "long":
                    return Long.class;
                case "void":
                    return Void.class;
                case "boolean":
                    return Boolean.class;
                case "float":
                    return Float.class;
                case "short":
                    return Short.class;
                default:
                    break;
            }
        }
        return type;
    }

    /**
     * Uses the framework's parent intent first, then the parent name from the manifest. If that
     * parent has no parent of its own, the result is a main launcher intent for it; otherwise it
     * is a plain explicit intent. A lookup failure for this activity becomes
     * IllegalArgumentException, while one for the named parent is logged and gives null.
     */
    public static Intent getParentIntent(android.app.Activity activity) {
        String str;
        Intent parentActivityIntent = activity.getParentActivityIntent();
        if (parentActivityIntent != null) {
            return parentActivityIntent;
        }
        try {
            str = getParentActivityName(activity, activity.getComponentName());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        if (str == null) {
            return null;
        }
        ComponentName componentName = new ComponentName(activity, str);
        try {
            if (getParentActivityName(activity, componentName) == null) {
                return Intent.makeMainActivity(componentName);
            }
            Intent intent = new Intent();
            intent.setComponent(componentName);
            return intent;
        } catch (PackageManager.NameNotFoundException unused) {
            StringBuilder sb = new StringBuilder();
            sb.append("getParentActivityIntent: bad parentActivityName '");
            sb.append(str);
            sb.append("' in manifest");
            Log.e("NavUtils", sb.toString());
            return null;
        }
    }

    /**
     * Like getParentIntent, but for any component and without the framework shortcut. The parent
     * is assumed to live in the component's package, and lookup failures propagate to the caller.
     */
    public static Intent makeParentIntent(android.app.Activity activity, ComponentName componentName) throws PackageManager.NameNotFoundException {
        String parentActivityName = getParentActivityName(activity, componentName);
        if (parentActivityName == null) {
            return null;
        }
        ComponentName componentName2 = new ComponentName(componentName.getPackageName(), parentActivityName);
        if (getParentActivityName(activity, componentName2) == null) {
            return Intent.makeMainActivity(componentName2);
        }
        Intent intent = new Intent();
        intent.setComponent(componentName2);
        return intent;
    }

    /**
     * Prefers the manifest's parentActivityName and falls back to the PARENT_ACTIVITY metadata
     * entry. A value starting with '.' is relative to this context's package, so ".Main" becomes
     * the package name followed by ".Main". The flag set passed to getActivityInfo depends on
     * whether the SDK is 29 or newer.
     */
    public static String getParentActivityName(Context context, ComponentName componentName) throws PackageManager.NameNotFoundException {
        ActivityInfo activityInfo = context.getPackageManager()
                .getActivityInfo(componentName, Build.VERSION.SDK_INT >= 29 ? 269222528 : 787072);
        String parentActivityName = activityInfo.parentActivityName;
        if (parentActivityName != null) {
            return parentActivityName;
        }
        BaseBundle metaData = activityInfo.metaData;
        if (metaData == null) {
            return null;
        }
        String string = metaData.getString("android.support.PARENT_ACTIVITY");
        if (string == null) {
            return null;
        }
        if (string.charAt(0) != '.') {
            return string;
        }
        return context.getPackageName() + string;
    }

    /**
     * From SDK 29 the call is made directly. Below that it is tried, and a NoSuchMethodError turns
     * sFrameworkCallEnabled off for the rest of the process, so later calls do nothing.
     */
    public static void setTransitionGroupCompat(ViewGroup viewGroup, boolean transitionGroup) {
        if (Build.VERSION.SDK_INT >= 29) {
            ViewGroupCompatImpl.setTransitionGroup(viewGroup, transitionGroup);
        } else if (sFrameworkCallEnabled) {
            try {
                ViewGroupCompatImpl.setTransitionGroup(viewGroup, transitionGroup);
            } catch (NoSuchMethodError unused) {
                sFrameworkCallEnabled = false;
            }
        }
    }

    /**
     * Returns the resolved attribute, or throws IllegalArgumentException naming the component and
     * the attribute's resource name.
     */
    public static TypedValue resolveAttrOrThrow(Context context, int attr, String componentName) {
        TypedValue resolveThemeAttribute = resolveThemeAttribute(context.getTheme(), attr);
        if (resolveThemeAttribute != null) {
            return resolveThemeAttribute;
        }
        throw new IllegalArgumentException(String.format("%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).", new Object[]{componentName, context.getResources().getResourceName(attr)}));
    }

    /**
     * Uses the view's class name as the component in the error message.
     */
    public static TypedValue resolveViewAttrOrThrow(View view, int attr) {
        return resolveAttrOrThrow(view.getContext(), attr, view.getClass().getCanonicalName());
    }

    /**
     * Sets extra line spacing to the gap between the requested height and the font's own line
     * spacing, so 24 against 19 adds 5. An equal value changes nothing, and a negative one throws
     * IllegalArgumentException.
     */
    public static void setLineHeightCompat(TextView textView, int lineHeight) {
        if (lineHeight >= 0) {
            int fontMetricsInt = textView.getPaint().getFontMetricsInt((Paint.FontMetricsInt) null);
            if (lineHeight != fontMetricsInt) {
                textView.setLineSpacing((float) (lineHeight - fontMetricsInt), 1.0f);
                return;
            }
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * On SDK 28 and later the platform helper is used. Before that, top padding is set so the
     * first baseline sits height pixels from the top; top metrics are negative, so height 30 with
     * ascent -22 gives padding 8. When height does not exceed the metric's size the padding is
     * left alone, and a negative height throws.
     */
    public static void setFirstBaselineToTopHeight(TextView textView, int height) {
        if (height >= 0) {
            if (Build.VERSION.SDK_INT >= 28) {
                TextApi28Helper.setFirstBaselineToTopHeight(textView, height);
                return;
            }
            Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
            int top = textView.getIncludeFontPadding() ? fontMetricsInt.top : fontMetricsInt.ascent;
            if (height > Math.abs(top)) {
                textView.setPadding(textView.getPaddingLeft(), height + top, textView.getPaddingRight(), textView.getPaddingBottom());
                return;
            }
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Mirrors the top case using bottom or descent, which are positive, so height 20 with descent
     * 6 gives bottom padding 14.
     */
    public static void setLastBaselineToBottomHeight(TextView textView, int height) {
        if (height >= 0) {
            Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
            int bottom = textView.getIncludeFontPadding() ? fontMetricsInt.bottom : fontMetricsInt.descent;
            if (height > Math.abs(bottom)) {
                textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), height - bottom);
                return;
            }
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Wraps only on SDK 27 and below, never wraps an existing wrapper a second time, and passes
     * null through.
     */
    public static ActionMode.Callback wrapActionModeCallback(ActionMode.Callback callback, TextView textView) {
        if (Build.VERSION.SDK_INT <= 27 && !(callback instanceof ActionModeCallbackWrapper) && callback != null) {
            return new ActionModeCallbackWrapper(callback, textView);
        }
        return callback;
    }

    /**
     * Returns the inner callback of a wrapper and anything else unchanged, which undoes
     * wrapActionModeCallback.
     */
    public static ActionMode.Callback unwrapActionModeCallback(ActionMode.Callback callback) {
        return callback instanceof ActionModeCallbackWrapper ? ((ActionModeCallbackWrapper) callback).wrappedCallback
                : callback;
    }

    /**
     * From SDK 28 the platform's params are wrapped. Before that, a copy of the view's paint is
     * paired with a direction heuristic. Password fields are always left-to-right; otherwise the
     * view's text direction decides, and for the inherit and first-strong settings a right-to-left
     * layout switches the default to first-strong right-to-left.
     */
    public static TextMetricsParams getTextMetricsParams(TextView textView) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 28) {
            return new TextMetricsParams(TextApi28Helper.getTextMetricsParams(textView));
        }
        // A copy, so later changes to the view's paint do not alter the returned params.
        TextPaint paint = new TextPaint(textView.getPaint());
        TextDirectionHeuristic heuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        int breakStrategy = textView.getBreakStrategy();
        int hyphenationFrequency = textView.getHyphenationFrequency();
        if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            heuristic = TextDirectionHeuristics.LTR;
        } else if (sdk >= 28 && (textView.getInputType() & 0xf) == 3) {
            // phone number input follows the direction of the locale's digits
            byte directionality = Character.getDirectionality(TextApi28Helper.getDigitStrings(DecimalFormatSymbols.getInstance(textView.getTextLocale()))[0]
                    .codePointAt(0));
            // Right-to-left only when the first digit's directionality is RIGHT_TO_LEFT or
            // RIGHT_TO_LEFT_ARABIC, values 1 and 2.
            heuristic = directionality != 1 && directionality != 2 ? TextDirectionHeuristics.LTR
                    : TextDirectionHeuristics.RTL;
        } else {
            boolean layoutRtl = textView.getLayoutDirection() == 1;
            // View text direction values map as follows: 2 any-RTL, 3 LTR, 4 RTL, 5 locale, 6
            // first-strong LTR (the default is kept), 7 first-strong RTL; anything else follows
            // the layout direction.
            switch (textView.getTextDirection()) {
                case 2:
                    heuristic = TextDirectionHeuristics.ANYRTL_LTR;
                    break;
                case 3:
                    heuristic = TextDirectionHeuristics.LTR;
                    break;
                case 4:
                    heuristic = TextDirectionHeuristics.RTL;
                    break;
                case 5:
                    heuristic = TextDirectionHeuristics.LOCALE;
                    break;
                case 6:
                    break;
                case 7:
                    heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    break;
                default:
                    if (layoutRtl) {
                        heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    }
                    break;
            }
        }
        return new TextMetricsParams(paint, heuristic, breakStrategy, hyphenationFrequency);
    }

    /**
     * Reads from a duplicate, so the caller's buffer position does not move. The big-endian header
     * gives a table count capped at 100, and each 16-byte record holds a tag, four skipped bytes,
     * an unsigned offset and four more skipped bytes. Inside the matching table, records of tag,
     * offset and length are searched for either of two tags, and the first match is read as a
     * little-endian rooted table. Any miss logs and returns null.
     */
    public static MetadataList readMetadata(MappedByteBuffer mappedBuffer) {
        ByteBuffer buffer = mappedBuffer.duplicate();
        buffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(buffer.position() + 4);
        int tableCount = buffer.getShort() & 0xffff;
        if (tableCount <= 100) {
            ((Buffer) buffer).position(buffer.position() + 6);
            long metaOffset = -1L;
            // find the offset of the "meta" table
            for (int t = 0; t < tableCount; t++) {
                int tag = buffer.getInt();
                ((Buffer) buffer).position(buffer.position() + 4);
                // Masked so the 32-bit offset is read as unsigned, keeping values above 2^31
                // positive.
                long offset = buffer.getInt() & 0xffffffffL;
                ((Buffer) buffer).position(buffer.position() + 4);
                if (1835365473 == tag) {
                    metaOffset = offset;
                    break;
                }
            }
            if (metaOffset != -1L) {
                // Moves from the end of the last record read to the start of the table. The
                // table's first 12 bytes are then skipped, and an unsigned count of records
                // follows.
                int skip = (int) (metaOffset - buffer.position());
                ((Buffer) buffer).position(buffer.position() + skip);
                ((Buffer) buffer).position(buffer.position() + 12);
                long entryCount = buffer.getInt() & 0xffffffffL;
                for (int k = 0; k < entryCount; k++) {
                    int tag = buffer.getInt();
                    long dataOffset = buffer.getInt() & 0xffffffffL;
                    buffer.getInt();
                    if (1164798569 != tag && 1701669481 != tag) {
                        continue;
                    }
                    ((Buffer) buffer).position((int) (dataOffset + metaOffset));
                    MetadataList metadataList = new MetadataList();
                    // The nested data is little-endian, unlike the headers, so the byte order
                    // switches before reading it, and the result keeps that order.
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    int rootOffset = buffer.getInt(buffer.position());
                    int tablePosition = buffer.position() + rootOffset;
                    metadataList.buffer = buffer;
                    metadataList.position = tablePosition;
                    // The int at the table position is a signed distance back to its vtable, and
                    // the vtable's first short is its size.
                    int vtableStart = metadataList.vtableStart = tablePosition - buffer.getInt(tablePosition);
                    metadataList.vtableSize = metadataList.buffer.getShort(vtableStart);
                    return metadataList;
                }
            }
            ErrorLogger.log("Cannot read metadata.");
            return null;
        }
        ErrorLogger.log("Cannot read metadata.");
        return null;
    }

    /**
     * Maps the whole document read-only, and the mapping stays valid after the try-with-resources
     * blocks close the channel and descriptor. A null descriptor or any IOException gives null.
     */
    public static MappedByteBuffer mapFile(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        try (ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "", null)) {
            if (descriptor == null) {
                return null;
            }
            try (FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor())) {
                FileChannel channel = stream.getChannel();
                long size = channel.size();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Enables address reuse before binding, since the option only affects a later bind, and binds
     * with a backlog of 1. If setup fails, the socket is closed, any close error is attached as
     * suppressed, and the original exception is rethrown.
     */
    public static ServerSocket createLoopbackServerSocket(int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        try {
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[]{}), port), 1);
            return serverSocket;
        } catch (IOException | RuntimeException e) {
            try {
                serverSocket.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }

    /**
     * Snapshots the view's padding as it is now, before any insets apply, and hands it with the
     * callback to the listener; later padding changes do not touch the snapshot. Insets are
     * requested at once when the view is attached, and otherwise an AttachStateListener is
     * registered instead.
     */
    public static void applyPaddingInsets(View host, InsetsCallback callback) {
        int paddingStart = host.getPaddingStart();
        int paddingTop = host.getPaddingTop();
        int paddingEnd = host.getPaddingEnd();
        int paddingBottom = host.getPaddingBottom();
        PaddingInsets paddingInsets = new PaddingInsets();
        paddingInsets.start = paddingStart;
        paddingInsets.top = paddingTop;
        paddingInsets.end = paddingEnd;
        paddingInsets.bottom = paddingBottom;
        FileListResult listener = new FileListResult(callback, paddingInsets, (byte) 22);
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(host, listener);
        if (host.isAttachedToWindow()) {
            host.requestApplyInsets();
        } else {
            host.addOnAttachStateChangeListener(new AttachStateListener());
        }
    }

    /**
     * Looks up the controller stored under the saved-state tag while holding the tag map's lock,
     * and attaches it to registry and lifecycle only if it is not attached yet. A lifecycle that
     * is DESTROYED or CREATED gets a RecreatorObserver. One that is INITIALIZED or at least
     * STARTED registers the OnRecreation class with the registry right away.
     */
    public static final void attachSavedStateController(SavedStateHolderOwner owner, SavedStateRegistry registry,
            Lifecycle lifecycle) {
        Object tagged;
        synchronized (owner.taggedValues) {
            tagged = owner.taggedValues.get("androidx.lifecycle.savedstate.vm.tag");
        }
        SavedStateHandleController controller = (SavedStateHandleController) tagged;
        if (controller != null && !controller.isAttached()) {
            controller.attachToLifecycle(registry, lifecycle);
            Lifecycle.State lifecycleState = lifecycle.getCurrentState();
            if (lifecycleState != Lifecycle.State.INITIALIZED && lifecycleState.compareTo(Lifecycle.State.STARTED) < 0) {
                lifecycle.addObserver(new RecreatorObserver(registry, lifecycle));
                return;
            }
            registry.runOnNextRecreation(androidx.lifecycle.LegacySavedStateHandleController.OnRecreation.class);
        }
    }

    /**
     * Builds a handle from restored state when present and ignores the defaults then; without
     * restored state it copies the defaults, or returns an empty handle if there are none.
     * Restored state needs parallel "keys" and "values" lists of equal size, so [a,b] with [1,2]
     * gives {a=1, b=2} in that order. Missing or mismatched lists report an error and return null.
     */
    public static SavedStateHandle createStateFromBundles(Bundle bundle, Bundle bundle2) {
        if (bundle == null) {
            if (bundle2 == null) {
                return new SavedStateHandle();
            }
            HashMap hashMap = new HashMap<>();
            for (String key : bundle2.keySet()) {
                hashMap.put(key, bundle2.get(key));
            }
            return new SavedStateHandle(hashMap);
        }
        ArrayList keys = bundle.getParcelableArrayList("keys");
        ArrayList values = bundle.getParcelableArrayList("values");
        if (keys != null && values != null && keys.size() == values.size()) {
            LinkedHashMap linkedHashMap = new LinkedHashMap<>();
            int size = keys.size();
            for (int i = 0; i < size; i++) {
                Object key = keys.get(i);
                linkedHashMap.put((String) key, values.get(i));
            }
            return new SavedStateHandle(linkedHashMap);
        }
        ErrorLogger.error("Invalid bundle passed as restored state");
        return null;
    }

    /**
     * Deletes children before their directory. Links are not followed, so a link to a directory is
     * removed as a link and its target is left intact, and a missing path is not an error.
     */
    public static void deleteRecursively(Path path) throws IOException {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> newDirectoryStream = Files.newDirectoryStream(path)) {
                for (Path child : newDirectoryStream) {
                    deleteRecursively(child);
                }
            }
        }
        Files.deleteIfExists(path);
    }

    /**
     * Stores a 16-byte record for file whose int at byte 12 is the mode. Permissions come from the
     * record's low nine bits with owner read and write always added, plus owner execute for
     * directories: 0444 on a file becomes 0644, and 0 on a directory becomes 0700. The record then
     * goes into an extended attribute, or into a side file under metadataRoot named by device and
     * inode.
     */
    public static void writeMetadata(Path metadataRoot, Path file, byte[] metadata) throws ErrnoException, IOException {
        int mode = ByteBuffer.wrap(metadata).order(ByteOrder.LITTLE_ENDIAN).getInt(12);
        // true when the metadata has to go to a side file instead of an xattr
        boolean useSideFile = Files.isSymbolicLink(file);
        // chmod and setxattr follow symbolic links, so they are applied only to entries that are
        // not links.
        if (!useSideFile) {
            Os.chmod(file.toString(), mode & 0x1ff | (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS) ? 448 : 384));
            try {
                Os.setxattr(file.toString(), StringDecoder.decode(new byte[]{}, ""), metadata, 0);
            } catch (ErrnoException e) {
                if (e.errno == OsConstants.EOPNOTSUPP || e.errno == OsConstants.EACCES || e.errno == OsConstants.EPERM) {
                    useSideFile = true;
                } else {
                    throw e;
                }
            }
        }
        Path resolve = metadataRoot.resolve(StringDecoder.decode(new byte[]{}, "")
                .concat(getStatKey(Os.lstat(file.toString()))));
        // The side file is synced to disk. When the attribute was stored instead, any older side
        // file for the same inode is removed so that the two cannot disagree.
        if (useSideFile) {
            Files.createDirectories(resolve.getParent());
            try (FileOutputStream fileOutputStream = new FileOutputStream(resolve.toFile())) {
                fileOutputStream.write(metadata);
                fileOutputStream.getFD().sync();
            }
        } else {
            Files.deleteIfExists(resolve);
        }
    }

    /**
     * Looks for the record in three places in order: the extended attribute (skipped for links),
     * then a side file of exactly 16 bytes keyed by device and inode, then a new record built from
     * the leading constant, two zero ints and the entry's current mode. Attribute errors meaning
     * absent, unsupported or refused count as missing, and other errors propagate. A record that
     * is not 16 bytes or lacks the leading constant is logged, and null is returned.
     */
    public static byte[] readOrCreateMetadata(Path metadataRoot, Path file) throws ErrnoException, IOException {
        byte[] metadata;
        StructStat lstat = Os.lstat(file.toString());
        if (!Files.isSymbolicLink(file)) {
            try {
                metadata = Os.getxattr(file.toString(), StringDecoder.decode(new byte[]{}, ""));
            } catch (ErrnoException e) {
                if (e.errno == OsConstants.ENODATA || e.errno == OsConstants.EOPNOTSUPP || e.errno == OsConstants.EACCES || e.errno == OsConstants.EPERM) {
                    metadata = null;
                } else {
                    throw e;
                }
            }
        } else {
            metadata = null;
        }
        if (metadata == null) {
            Path resolve = metadataRoot.resolve(StringDecoder.decode(new byte[]{}, "").concat(getStatKey(lstat)));
            // A side file of any other size is ignored rather than read.
            if (Files.isRegularFile(resolve, LinkOption.NOFOLLOW_LINKS) && Files.size(resolve) == 16L) {
                metadata = Files.readAllBytes(resolve);
            }
        }
        if (metadata == null) {
            metadata = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(827542856).putInt(0).putInt(0).putInt(lstat.st_mode).array();
        }
        if (metadata.length == 16 && ByteBuffer.wrap(metadata).order(ByteOrder.LITTLE_ENDIAN).getInt() == 827542856) {
            return metadata;
        }
        ErrorLogger.log(StringDecoder.decode(new byte[]{}, ""));
        return null;
    }

    /**
     * Deletes an entry and everything below it, depth first and without following links, then
     * drops its side file. The stat is taken before deletion because the side-file key needs the
     * device and inode. A regular file with more than one link keeps its side file, since another
     * hard link still uses that inode, and a missing entry is a no-op.
     */
    public static void deleteEntry(Path metadataRoot, Path entry) throws ErrnoException, IOException {
        LinkOption[] options = new LinkOption[1];
        LinkOption option = options[0] = LinkOption.NOFOLLOW_LINKS;
        if (Files.exists(entry, options)) {
            StructStat lstat = Os.lstat(entry.toString());
            if (Files.isDirectory(entry, option)) {
                try (DirectoryStream<Path> newDirectoryStream = Files.newDirectoryStream(entry)) {
                    for (Path child : newDirectoryStream) {
                        deleteEntry(metadataRoot, child);
                    }
                }
            }
            Files.delete(entry);
            if ((lstat.st_mode & OsConstants.S_IFMT) != OsConstants.S_IFREG || lstat.st_nlink == 1L) {
                Files.deleteIfExists(metadataRoot.resolve(StringDecoder.decode(new byte[]{}, "")
                        .concat(getStatKey(lstat))));
            }
        }
    }

    /**
     * Copies the 16-byte side file keyed by each entry's device and inode from metadataDir into
     * targetDir under the same name, replacing any existing one. It then recurses into directories
     * without following links.
     */
    public static void copyMetadataTree(Path source, Path metadataDir, Path targetDir) throws ErrnoException, IOException {
        Path resolve = metadataDir.resolve(getStatKey(Os.lstat(source.toString())));
        LinkOption[] options = new LinkOption[1];
        LinkOption option = options[0] = LinkOption.NOFOLLOW_LINKS;
        if (Files.isRegularFile(resolve, options) && Files.size(resolve) == 16L) {
            Files.copy(resolve, targetDir.resolve(resolve.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        if (Files.isDirectory(source, option)) {
            try (DirectoryStream<Path> newDirectoryStream = Files.newDirectoryStream(source)) {
                for (Path child : newDirectoryStream) {
                    copyMetadataTree(child, metadataDir, targetDir);
                }
            }
        }
    }

    /**
     * Brings the target in line with the source for one named subdirectory, and a missing source
     * just deletes the target. A source directory is first checked so that every child is a
     * single-link regular file. It is then copied into a staging path and synced, the old target
     * is deleted, staging is renamed atomically into its place, and the parent is synced. A source
     * that is not a directory is only logged.
     */
    public static void syncDirectory(Path sourceRoot, Path targetRoot, String name) throws ErrnoException, IOException {
        Path source = sourceRoot.resolve(StringDecoder.decode(new byte[]{}, "").concat(name));
        Path target = targetRoot.resolve(StringDecoder.decode(new byte[]{}, "").concat(name));
        Path staging = targetRoot.resolve(new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(name)
                .append(StringDecoder.decode(new byte[]{}, ""))
                .toString());
        LinkOption[] options = new LinkOption[1];
        LinkOption option = options[0] = LinkOption.NOFOLLOW_LINKS;
        if (!Files.exists(source, options)) {
            deleteEntry(targetRoot, target);
            return;
        }
        if (Files.isDirectory(source, option)) {
            // only plain files with a single link are accepted
            try (DirectoryStream<Path> newDirectoryStream = Files.newDirectoryStream(source)) {
                for (Path child : newDirectoryStream) {
                    StructStat lstat = Os.lstat(child.toString());
                    if ((lstat.st_mode & OsConstants.S_IFMT) != OsConstants.S_IFREG || lstat.st_nlink != 1L) {
                        throw new IOException(StringDecoder.decode(new byte[]{}, ""));
                    }
                }
            }
            deleteEntry(targetRoot, staging);
            try {
                // Uses a fresh hard-link map and counter for this copy, with progress messages
                // going to a new ProgressLogger.
                copyTreeRecursive(sourceRoot, source, targetRoot, staging, new HashMap<>(), new ProgressLogger(), new long[]{0L});
                ArchiveExtractor.syncDirectory(staging);
                deleteEntry(targetRoot, target);
                Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
                ArchiveExtractor.syncDirectory(target.getParent());
            } finally {
                deleteEntry(targetRoot, staging);
            }
            return;
        }
        ErrorLogger.log(StringDecoder.decode(new byte[]{}, ""));
    }

    /**
     * Copies one entry and everything under it, then its metadata. map records the first copy of
     * each multiply linked inode so that later links become hard links, and counter is shared
     * across the whole recursion. Directories and links are created rather than overwritten, so
     * the target must not exist yet.
     */
    public static void copyTreeRecursive(Path metadataRoot, Path source, Path targetRoot, Path target, HashMap map,
            Consumer consumer, long[] counter) throws ErrnoException, IOException {
        // An interrupted thread logs and stops before touching this entry.
        if (Thread.currentThread().isInterrupted()) {
            ErrorLogger.log(StringDecoder.decode(new byte[]{}, ""));
            return;
        }
        StructStat lstat = Os.lstat(source.toString());
        int type = lstat.st_mode & OsConstants.S_IFMT;
        // Sockets and FIFOs are skipped, leaving no entry and no metadata in the target.
        if (type == OsConstants.S_IFSOCK || type == OsConstants.S_IFIFO) {
            return;
        }
        if (type == OsConstants.S_IFDIR) {
            Files.createDirectory(target);
            try (DirectoryStream<Path> newDirectoryStream = Files.newDirectoryStream(source)) {
                for (Path child : newDirectoryStream) {
                    copyTreeRecursive(metadataRoot, child, targetRoot, target.resolve(child.getFileName()), map, consumer, counter);
                }
            }
        } else if (type == OsConstants.S_IFLNK) {
            // The link's text is copied as is, so relative targets stay relative.
            Files.createSymbolicLink(target, Files.readSymbolicLink(source));
        } else {
            // Device nodes and other kinds are logged and skipped before any metadata is written.
            if (type != OsConstants.S_IFREG) {
                ErrorLogger.log(StringDecoder.decode(new byte[]{}, ""));
                return;
            }
            // files with several hard links are linked to the first copy made
            Path linkSource;
            if (lstat.st_nlink > 1L) {
                linkSource = (Path) map.get(getStatKey(lstat));
            } else {
                linkSource = null;
            }
            boolean linked = false;
            if (linkSource != null) {
                try {
                    Os.link(linkSource.toString(), target.toString());
                    linked = true;
                } catch (ErrnoException e) {
                    // A refused or cross-device link falls back to a full copy, and other link
                    // errors propagate.
                    if (e.errno != OsConstants.EACCES && e.errno != OsConstants.EPERM
                            && e.errno != OsConstants.EOPNOTSUPP && e.errno != OsConstants.EXDEV) {
                        throw e;
                    }
                }
            }
            if (!linked) {
                // Requires the file size plus 64 MiB of usable space, so a 100 MiB file needs 164
                // MiB free; otherwise the file is logged and skipped.
                if (targetRoot.toFile().getUsableSpace() < lstat.st_size + 67108864L) {
                    ErrorLogger.log(StringDecoder.decode(new byte[]{}, ""));
                    return;
                }
                try (FileInputStream fileInputStream = new FileInputStream(source.toFile());
                        FileOutputStream fileOutputStream = new FileOutputStream(target.toFile())) {
                    // Copies in 128 KiB chunks and checks for interruption between them, so a long
                    // copy stops with an IOException; the data is synced before the streams close.
                    byte[] buffer = new byte[131072];
                    int read;
                    while ((read = fileInputStream.read(buffer)) >= 0) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException(StringDecoder.decode(new byte[]{}, ""));
                        }
                        fileOutputStream.write(buffer, 0, read);
                    }
                    fileOutputStream.getFD().sync();
                }
                // Recorded only after a complete copy, so later links to the same inode point at a
                // finished file.
                if (lstat.st_nlink > 1L) {
                    map.put(getStatKey(lstat), target);
                }
            }
        }
        // Metadata is read on the source side from metadataRoot's side files or attributes, and
        // written for the target under targetRoot.
        writeMetadata(targetRoot, target, readOrCreateMetadata(metadataRoot, source));
        // Attributes and modification time are skipped for links, because both calls would act on
        // the link's target. Attributes whose names carry the selected prefix are copied, except
        // one excluded name, and unsupported or absent attributes are tolerated.
        if (type != OsConstants.S_IFLNK) {
            try {
                for (String name : Os.listxattr(source.toString())) {
                    if (name.startsWith(StringDecoder.decode(new byte[]{}, ""))
                            && !name.equals(StringDecoder.decode(new byte[]{}, ""))) {
                        Os.setxattr(target.toString(), name, Os.getxattr(source.toString(), name), 0);
                    }
                }
            } catch (ErrnoException e) {
                if (e.errno != OsConstants.EOPNOTSUPP && e.errno != OsConstants.ENODATA) {
                    throw e;
                }
            }
            // Only whole seconds carry over, since st_mtime is in seconds.
            Files.setLastModifiedTime(target, FileTime.fromMillis(lstat.st_mtime * 1000L));
        }
        // Counts every entry that reaches this point and reports every 256th, so the 512th entry
        // sends the second message.
        if ((counter[0] += 1L) % 256L == 0L) {
            consumer.accept(new StringBuilder(StringDecoder.decode(new byte[]{}, "")).append(counter[0])
                    .append(StringDecoder.decode(new byte[]{}, "")).toString());
        }
    }

    /**
     * Recovers from an interrupted swap between two named entries under root. If the primary is
     * missing but the secondary exists, the secondary is renamed into place, and once the primary
     * exists the secondary is deleted along with its side files.
     */
    public static void recoverTempDirectory(Path root) throws ErrnoException, IOException {
        Path resolve = root.resolve(StringDecoder.decode(new byte[]{}, ""));
        Path resolve2 = root.resolve(StringDecoder.decode(new byte[]{}, ""));
        LinkOption[] options = new LinkOption[1];
        LinkOption option = LinkOption.NOFOLLOW_LINKS;
        options[0] = option;
        if (!Files.exists(resolve, options) && Files.exists(resolve2, option)) {
            Files.move(resolve2, resolve, StandardCopyOption.ATOMIC_MOVE);
        }
        if (Files.exists(resolve, option)) {
            deleteEntry(root, resolve2);
        }
    }

    /**
     * Ensures that a named entry inside the directory is a symbolic link to a fixed target. A
     * correct link is left alone, a link with another target or an entry that is not a directory
     * is only logged, an empty directory is replaced, and a non-empty one raises IOException. The
     * new link gets a record with link mode 0777, the directory is synced, and a missing directory
     * is only logged.
     */
    public static void ensureSymlink(Path root) throws ErrnoException, IOException {
        Path directory = root.resolve(StringDecoder.decode(new byte[]{}, ""));
        LinkOption[] options = new LinkOption[1];
        LinkOption option = LinkOption.NOFOLLOW_LINKS;
        options[0] = option;
        if (Files.isDirectory(directory, options)) {
            Path link = directory.resolve(StringDecoder.decode(new byte[]{}, ""));
            Path linkTarget = Paths.get(StringDecoder.decode(new byte[]{}, ""));
            if (Files.isSymbolicLink(link)) {
                if (linkTarget.equals(Files.readSymbolicLink(link))) {
                    return;
                }
                ErrorLogger.log(StringDecoder.decode(new byte[]{}, ""));
                return;
            }
            if (Files.exists(link, option)) {
                if (!Files.isDirectory(link, option)) {
                    ErrorLogger.log(StringDecoder.decode(new byte[]{}, ""));
                    return;
                }
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(link)) {
                    if (stream.iterator().hasNext()) {
                        throw new IOException(StringDecoder.decode(new byte[]{}, ""));
                    }
                }
                deleteEntry(root, link);
            }
            Files.createSymbolicLink(link, linkTarget);
            writeMetadata(root, link,
                    ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(827542856).putInt(0).putInt(0)
                    .putInt(OsConstants.S_IFLNK | 0x1ff).array());
            ArchiveExtractor.syncDirectory(directory);
            return;
        }
        ErrorLogger.log(StringDecoder.decode(new byte[]{}, ""));
    }

    /**
     * Copies the source tree into a staging path under targetRoot and swaps it in, after first
     * recovering leftovers of an earlier attempt and clearing staging. After the copy and
     * syncBothTrees, the current tree is renamed aside before staging takes its place, since these
     * renames do not replace an existing entry. The root is then synced and the old tree deleted.
     * Any failure recovers the swap, clears staging with cleanup errors suppressed, and rethrows.
     */
    public static void replaceDirectoryWithCopy(Path sourceRoot, Path targetRoot, Consumer progressListener) throws ErrnoException, IOException {
        Path resolve = sourceRoot.resolve(StringDecoder.decode(new byte[]{}, ""));
        Path resolve2 = targetRoot.resolve(StringDecoder.decode(new byte[]{}, ""));
        Path resolve3 = targetRoot.resolve(StringDecoder.decode(new byte[]{}, ""));
        Path resolve4 = targetRoot.resolve(StringDecoder.decode(new byte[]{}, ""));
        LinkOption[] options = new LinkOption[1];
        LinkOption option = options[0] = LinkOption.NOFOLLOW_LINKS;
        if (Files.isDirectory(resolve, options)) {
            recoverTempDirectory(targetRoot);
            deleteEntry(targetRoot, resolve3);
            long[] counter = {0L};
            try {
                copyTreeRecursive(sourceRoot, resolve, targetRoot, resolve3, new HashMap<>(), progressListener, counter);
                syncBothTrees(sourceRoot, targetRoot);
                if (Files.exists(resolve2, option)) {
                    Files.move(resolve2, resolve4, StandardCopyOption.ATOMIC_MOVE);
                }
                Files.move(resolve3, resolve2, StandardCopyOption.ATOMIC_MOVE);
                ArchiveExtractor.syncDirectory(targetRoot);
                deleteEntry(targetRoot, resolve4);
                return;
            } catch (Exception e) {
                try {
                    recoverTempDirectory(targetRoot);
                    deleteEntry(targetRoot, resolve3);
                } catch (Exception e2) {
                    e.addSuppressed(e2);
                }
                throw e;
            }
        }
        ErrorLogger.log(StringDecoder.decode(new byte[]{}, ""));
    }

    /**
     * Moves the source tree in instead of copying it. After syncBothTrees and copying any source
     * side files into the target's metadata directory, the old entry is deleted and the source is
     * renamed atomically, which needs both roots on one filesystem. A missing source directory
     * returns silently.
     */
    public static void replaceDirectory(Path sourceRoot, Path targetRoot) throws ErrnoException, IOException {
        Path resolve = sourceRoot.resolve(StringDecoder.decode(new byte[]{}, ""));
        LinkOption[] options = new LinkOption[1];
        LinkOption option = options[0] = LinkOption.NOFOLLOW_LINKS;
        if (!Files.isDirectory(resolve, options)) {
            return;
        }
        syncBothTrees(sourceRoot, targetRoot);
        Path resolve2 = sourceRoot.resolve(StringDecoder.decode(new byte[]{}, ""));
        Path resolve3 = targetRoot.resolve(StringDecoder.decode(new byte[]{}, ""));
        if (Files.isDirectory(resolve2, option)) {
            Files.createDirectories(resolve3);
            copyMetadataTree(resolve, resolve2, resolve3);
        }
        deleteEntry(targetRoot, targetRoot.resolve(StringDecoder.decode(new byte[]{}, "")));
        Files.move(resolve, targetRoot.resolve(StringDecoder.decode(new byte[]{}, "")), StandardCopyOption.ATOMIC_MOVE);
        ArchiveExtractor.syncDirectory(targetRoot);
    }

    /**
     * Renames source over target atomically, but only when an existing target is the expected
     * kind: a link when symlink is true, a regular file otherwise. A mismatch is logged and
     * nothing moves. The old target's side file is removed only if it had a single link, since
     * other hard links still need it.
     */
    public static void replaceFile(Path metadataRoot, Path source, Path target, boolean symlink) throws ErrnoException, IOException {
        StructStat structStat;
        LinkOption[] linkOptionArr = new LinkOption[1];
        LinkOption option = linkOptionArr[0] = LinkOption.NOFOLLOW_LINKS;
        if (Files.exists(target, linkOptionArr)) {
            if (symlink ? !Files.isSymbolicLink(target) : !Files.isRegularFile(target, option)) {
                ErrorLogger.log(StringDecoder.decode(new byte[]{}, ""));
                return;
            }
            structStat = Os.lstat(target.toString());
        } else {
            structStat = null;
        }
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        if (structStat != null && structStat.st_nlink == 1L) {
            Files.deleteIfExists(metadataRoot.resolve(StringDecoder.decode(new byte[]{}, "")
                    .concat(getStatKey(structStat))));
        }
    }

    /**
     * Syncs two named subdirectories in turn, and the second runs only if the first returns
     * normally.
     */
    public static void syncBothTrees(Path sourceRoot, Path targetRoot) throws ErrnoException, IOException {
        syncDirectory(sourceRoot, targetRoot, StringDecoder.decode(new byte[]{}, ""));
        syncDirectory(sourceRoot, targetRoot, StringDecoder.decode(new byte[]{}, ""));
    }

    /**
     * Keys an inode by its device and inode numbers in unsigned hexadecimal around a separator, so
     * device 64769 and inode 255 give fd01 and ff. The pair is the same for every hard link to
     * that inode.
     */
    public static String getStatKey(StructStat structStat) {
        return Long.toUnsignedString(structStat.st_dev, 16)
                + StringDecoder.decode(new byte[]{}, "")
                + Long.toUnsignedString(structStat.st_ino, 16);
    }

    /**
     * Picks the context by the likely script of the first preferred locale, which addLikelySubtags
     * fills in when the locale names none. The quantity is both the plural selector and the format
     * argument, so 3 picks the form for 3 and fills it with 3.
     */
    public static String getLocalizedQuantityString(int id, int quantity) {
        Locale preferred = sAppContext.getResources().getConfiguration().getLocales().get(0);
        return (StringDecoder.decode(new byte[]{}, "").equals(ULocale.addLikelySubtags(ULocale.forLocale(preferred)).getScript()) ? sAppContext : sFallbackContext).getResources().getQuantityString(id, quantity, Integer.valueOf(quantity));
    }

    /**
     * Tries up to 100 names in the cache directory, built from the process id, thread id and an
     * index. createNewFile succeeds only for a name not yet taken, and IO errors move on to the
     * next index. Returns null with no cache directory or when every name fails.
     */
    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, StringFormatter.withIndex(i, prefix));
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException unused) {
            }
        }
        return null;
    }

    /**
     * Checks in order: cancellation, which throws OperationCanceledException; a changed
     * RuntimeManager generation, which throws ResourceException with start_first; then
     * ExecutorHolder.checkAccess for name.
     */
    public static void checkNotCancelledOrStale(Context context, String name, long generation, CancellationSignal cancellationSignal) throws ResourceException {
        cancellationSignal.throwIfCanceled();
        if (RuntimeManager.getInstance(context).generation.get() != generation) {
            throw new ResourceException(R.string.start_first, new Object[0]);
        }
        ExecutorHolder.checkAccess(context, name);
    }

    /**
     * Walks a document tree, its root plus one level of subfolders, collecting matching files,
     * then sends them through GuestControl as one transfer. An opening request returns a transfer
     * id, each file goes in its own request, and a closing request ends it. Limits of 10000 rows
     * per listing, 10000 entries in all, 4096 files and 8 GiB of sizes each raise
     * package_folder_too_many. Every exception, checked or not, leaves through sneakyThrow.
     */
    public static void transferDocumentTree(Context context, String name, Uri uri, long generation,
            CancellationSignal cancellationSignal, FileCopyTask progress) {
        try {
            checkNotCancelledOrStale(context, name, generation, cancellationSignal);
            ArrayList files = new ArrayList<>();
            ArrayList folders = new ArrayList<>();
            folders.add(uri);
            HashSet seen = new HashSet<>();
            // The tree root's id. A subfolder pass extends it with the folder name, and it is
            // restored from baseId at the end of that pass.
            String documentId = DocumentsContract.getDocumentId(uri);
            int index = 0;
            int totalEntries = 0;
            while (index < folders.size()) {
                Uri folder = (Uri) folders.get(index);
                String baseId;
                // The root pass needs no name lookup. A subfolder's display name is queried so
                // that its files' paths include it, and an unreadable name raises
                // package_folder_unreadable.
                if (index == 0) {
                    baseId = documentId;
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(documentId);
                    sb.append(StringDecoder.decode(new byte[]{}, ""));
                    ContentResolver contentResolver = context.getContentResolver();
                    String[] projection = {StringDecoder.decode(new byte[]{}, "")};
                    baseId = documentId;
                    String folderName;
                    try (Cursor query = contentResolver.query(folder, projection, null, null, null, cancellationSignal)) {
                        if (query == null || !query.moveToFirst() || query.isNull(0)) {
                            throw new ResourceException(R.string.package_folder_unreadable, new Object[0]);
                        }
                        folderName = query.getString(0);
                    }
                    documentId = sb.append(folderName).toString();
                }
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(folder,
                        DocumentsContract.getDocumentId(folder));
                ArrayList entries = new ArrayList<>();
                HashSet childIds = new HashSet<>();
                ContentResolver contentResolver = context.getContentResolver();
                String[] columns = new String[4];
                columns[0] = StringDecoder.decode(new byte[]{}, "");
                columns[1] = StringDecoder.decode(new byte[]{}, "");
                columns[2] = StringDecoder.decode(new byte[]{}, "");
                columns[3] = StringDecoder.decode(new byte[]{}, "");
                // Each row gives an id, a name, a type compared with one string to set the
                // directory flag, and a size that becomes -1 when null.
                try (Cursor query = contentResolver.query(childrenUri, columns, null, null, null, cancellationSignal)) {
                    if (query == null) {
                        throw new ResourceException(R.string.package_folder_unreadable, new Object[0]);
                    }
                    int rows = 0;
                    while (query.moveToNext()) {
                        cancellationSignal.throwIfCanceled();
                        if (++rows > 10000) {
                            throw new ResourceException(R.string.package_folder_too_many, new Object[0]);
                        }
                        String childId = query.getString(0);
                        String displayName = query.getString(1);
                        // Rows without an id or with an empty name are dropped, and an id already
                        // seen in this listing is ignored.
                        if (childId != null && displayName != null && !displayName.isEmpty() && childIds.add(childId)) {
                            Uri childUri = DocumentsContract.buildDocumentUriUsingTree(folder, childId);
                            entries.add(new DocumentEntry(childUri, displayName,
                                    StringDecoder.decode(new byte[]{}, "").equals(query.getString(2)),
                                    query.isNull(3) ? -1L : query.getLong(3)));
                        }
                    }
                }
                // Sorted by two keys from PropertyExtractor, so file order does not depend on the
                // provider's row order.
                entries.sort(Comparator.comparing(new PropertyExtractor((byte) 5))
                        .thenComparing(new PropertyExtractor((byte) 6)));
                totalEntries = entries.size() + totalEntries;
                if (totalEntries > 10000) {
                    throw new ResourceException(R.string.package_folder_too_many, new Object[0]);
                }
                for (Object item : entries) {
                    DocumentEntry entry = (DocumentEntry) item;
                    cancellationSignal.throwIfCanceled();
                    Uri entryUri = entry.uri;
                    String entryName = entry.name;
                    // seen spans all passes, so a URI reached twice is taken once.
                    if (!seen.add(entryUri.toString())) {
                        continue;
                    }
                    if (entry.directory) {
                        // only the first level of sub-folders is visited
                        if (index == 0) {
                            folders.add(entry.uri);
                        }
                        continue;
                    }
                    // Lower-cased with Locale.ROOT, so the suffix checks do not change with the
                    // device locale.
                    String lowerCase = entryName.toLowerCase(Locale.ROOT);
                    if (!lowerCase.endsWith(StringDecoder.decode(new byte[]{}, ""))
                            && !lowerCase.endsWith(StringDecoder.decode(new byte[]{}, ""))) {
                        continue;
                    }
                    if (files.size() >= 4096) {
                        throw new ResourceException(R.string.package_folder_too_many, new Object[0]);
                    }
                    files.add(new DocumentNode(entry,
                            documentId + StringDecoder.decode(new byte[]{}, "") + entryName,
                            documentId));
                }
                index++;
                documentId = baseId;
            }
            // Reports 0 of the total before the first request.
            progress.onProgress(0, files.size());
            checkNotCancelledOrStale(context, name, generation, cancellationSignal);
            String transferId = GuestControl.request(new JSONObject()
                    .put(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""))
                    .put(StringDecoder.decode(new byte[]{}, ""), DocumentsContract.getDocumentId(uri)), -1, 15000)
                    .getString(StringDecoder.decode(new byte[]{}, ""));
            // Set once the closing request has returned; a failure before then triggers a cleanup
            // request.
            boolean finished = false;
            try {
                int done = 0;
                long totalSize = 0L;
                for (Object item : files) {
                    DocumentNode node = (DocumentNode) item;
                    checkNotCancelledOrStale(context, name, generation, cancellationSignal);
                    JSONObject base = new JSONObject().put(StringDecoder.decode(new byte[]{}, ""), transferId);
                    String nameKey = StringDecoder.decode(new byte[]{}, "");
                    DocumentEntry entry = node.entry;
                    JSONObject request = base.put(nameKey, entry.name)
                            .put(StringDecoder.decode(new byte[]{}, ""), node.path)
                            .put(StringDecoder.decode(new byte[]{}, ""), node.parentId);
                    Uri fileUri = entry.uri;
                    ParcelFileDescriptor openFileDescriptor = null;
                    try {
                        openFileDescriptor = context.getContentResolver()
                                .openFileDescriptor(fileUri, StringDecoder.decode(new byte[]{}, ""), cancellationSignal);
                    } catch (OperationCanceledException e) {
                        throw e;
                    } catch (Exception ignored) {
                    }
                    try (ParcelFileDescriptor descriptor = openFileDescriptor) {
                        if (descriptor == null) {
                            GuestControl.request(request.put(StringDecoder.decode(new byte[]{}, ""),
                                    StringDecoder.decode(new byte[]{}, "")), -1, 15000);
                        } else {
                            long statSize = descriptor.getStatSize();
                            // A descriptor without a known size falls back to the listed size,
                            // which is -1 if the provider gave none.
                            if (statSize < 0L) {
                                statSize = entry.size;
                            }
                            // Sizes from 1 byte to 2 GiB, and also -1, go with the descriptor and
                            // the longer timeout, adding max(0, size) to the running total.
                            // Zero-length files and files above 2 GiB are sent without a
                            // descriptor, so sizes of 3 GiB, -1 and 1 GiB add 0, 0 and 1 GiB.
                            if (statSize != 0L && statSize <= 2147483648L) {
                                totalSize += Math.max(0L, statSize);
                                // Checked after adding, so a file that lifts the total past 8 GiB
                                // fails the transfer before it is sent.
                                if (totalSize > 8589934592L) {
                                    throw new ResourceException(R.string.package_folder_too_many, new Object[0]);
                                }
                                checkNotCancelledOrStale(context, name, generation, cancellationSignal);
                                GuestControl.request(request.put(StringDecoder.decode(new byte[]{}, ""),
                                        StringDecoder.decode(new byte[]{}, ""))
                                        .put(StringDecoder.decode(new byte[]{}, ""), statSize), descriptor.getFd(), 300000);
                            } else {
                                GuestControl.request(request.put(StringDecoder.decode(new byte[]{}, ""),
                                        StringDecoder.decode(new byte[]{}, "")), -1, 15000);
                            }
                        }
                    }
                    done++;
                    progress.onProgress(done, files.size());
                }
                checkNotCancelledOrStale(context, name, generation, cancellationSignal);
                JSONObject result = GuestControl.request(new JSONObject()
                        .put(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""))
                        .put(StringDecoder.decode(new byte[]{}, ""), transferId), -1, 15000);
                finished = true;
                // If cancellation arrives during the closing request, one more request is still
                // sent, carrying a value from that request's result.
                if (cancellationSignal.isCanceled()) {
                    GuestControl.request(new JSONObject()
                            .put(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""))
                            .put(StringDecoder.decode(new byte[]{}, ""),
                            result.getString(StringDecoder.decode(new byte[]{}, ""))), -1, 15000);
                }
            } catch (Throwable e) {
                // Cleanup is skipped once the closing request has returned, or when
                // RuntimeManager's generation no longer matches. A failing cleanup request is only
                // logged, and the original exception is rethrown.
                if (!finished && RuntimeManager.getInstance(context).generation.get() == generation) {
                    try {
                        GuestControl.request(new JSONObject()
                                .put(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""))
                                .put(StringDecoder.decode(new byte[]{}, ""), transferId), -1, 15000);
                    } catch (Exception e2) {
                        Log.w(StringDecoder.decode(new byte[]{}, ""), StringDecoder.decode(new byte[]{}, ""), e2);
                    }
                }
                throw e;
            }
        } catch (Throwable thrown) {
            // Rethrows without wrapping, so callers see the original ResourceException, JSON error
            // or cancellation.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and the throwable
        // leaves with its original type; the method never returns normally.
        throw (T) thrown;
    }
}
