/*
 * Builds the settings page from an inflated layout, giving each row its icon, title, summary and
 * click action, and keeps the update row and device-status items in step by observing two shared
 * state holders until close() detaches them. The same class also assembles a rounded outline from
 * four Material corner paths. buildShapePath rotates each corner onto a corner of the bounds,
 * joins neighbours with straight edges and merges any edge that overlaps a corner back in by
 * union. It relies on scratch paths, matrices and point buffers that only the no-argument
 * constructor allocates.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.ShapeAppearancePathProvider;
import com.google.android.material.shape.ShapePath;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.x86_64.R;

import java.util.ArrayList;

public final class SettingsPanel implements Page {
    public MainActivity activity;
    public View rootView;
    public DeviceCheckHelper deviceHelper;
    public AppForegroundTracker updateChecker;
    public UpdateListener updateListener;
    public DispatchTask lifecycleListener;
    /**
     * Corner shapes indexed clockwise: 0 top-right, 1 bottom-right, 2 bottom-left, 3 top-left; the
     * matrix and pathTransform arrays use the same indexing.
     */
    public ShapePath[] edgePaths;
    /**
     * Per-corner transforms that move a corner path from its local coordinates onto its corner of
     * the bounds.
     */
    public Matrix[] matrix;
    /**
     * Per-corner transforms anchored at a corner's mapped end point, used to lay the straight edge
     * that leads to the next corner.
     */
    public Matrix[] pathTransform;
    public PointF pointF;
    public Path path;
    public Path intersectPath;
    public ShapePath edgePath;
    /**
     * Two-element scratch point reused by each mapPoints call, so its value only holds until the
     * next mapping.
     */
    public float[] pos;
    public float[] pointsPosition;
    public Path cornerPath;
    public Path pathB;
    public String qqGroupNumber;
    public String qqGroupAnswer;
    public ActionDialog secondaryDialog;
    public ActionDialog dialog;
    public ActionDialog tertiaryDialog;

    public SettingsPanel(MainActivity activity) {
        this.activity = activity;
        // attachToRoot is false, so the container only supplies layout parameters and the view is
        // returned unattached through getView.
        this.rootView = activity.getLayoutInflater().inflate(R.layout.fragment_settings, activity.navHostContainer, false);
        this.deviceHelper = DeviceCheckHelper.getInstance(activity);
        this.qqGroupNumber = activity.getString(R.string.qq_group_number);
        this.qqGroupAnswer = activity.getString(R.string.qq_group_verification_answer);
        // Each row id must exist in the inflated layout, because addSettingItem looks it up in
        // rootView, which therefore has to be set first.
        addSettingItem(R.id.environment_settings, R.drawable.ic_action_health,
                R.string.environment_title, R.string.environment_settings_summary,
                new MainActivityTask(activity, (byte) 3));
        addSettingItem(R.id.privacy_settings, R.drawable.ic_settings_privacy,
                R.string.privacy, R.string.privacy_summary,
                new MainActivityTask(activity, (byte) 4));
        addSettingItem(R.id.about_settings, R.drawable.ic_settings_info,
                R.string.about_dalbelix, R.string.about_version,
                new DialogActionRunnable(this, (byte) 0));
        // The about row's summary is a formatted string, which is why addSettingItem skips the
        // summary for R.string.about_version and it is filled here instead.
        View aboutView = rootView.findViewById(R.id.about_settings);
        TextView aboutSummary = aboutView.findViewById(R.id.setting_summary);
        aboutSummary.setText(activity.getString(R.string.about_version,
                StringDecoder.decode(new byte[]{}, "")));
        addSettingItem(R.id.github_settings, R.drawable.ic_action_code,
                R.string.github_website, R.string.github_url,
                new DialogActionRunnable(this, (byte) 1));
        addSettingItem(R.id.qq_group_settings, R.drawable.ic_action_group,
                R.string.qq_group_title,
                R.string.qq_group_number,
                new DialogActionRunnable(this, (byte) 2));
        View qqGroupView = rootView.findViewById(R.id.qq_group_settings);
        TextView qqGroupSummary = qqGroupView.findViewById(R.id.setting_summary);
        // Replaces the bare group number set by addSettingItem with a details string that combines
        // the number and the verification answer.
        qqGroupSummary.setText(
                activity.getString(
                        R.string.qq_group_details,
                        qqGroupNumber,
                        qqGroupAnswer
                )
        );
        this.updateChecker = AppForegroundTracker.getInstance(activity);
        addSettingItem(R.id.share_settings, R.drawable.ic_action_share,
                R.string.share_dalbelix, R.string.share_summary,
                new DialogActionRunnable(this, (byte) 3));
        // The update row is shown and clickable only when the running package name matches
        // AppForegroundTracker.appPackage; otherwise it is hidden and gets no click action, but
        // UpdateListener still receives the flag and the row.
        final boolean officialDistribution = AppForegroundTracker.appPackage.equals(activity.getPackageName());
        final View updateRow = rootView.findViewById(R.id.update_settings);
        if (officialDistribution) {
            updateRow.setVisibility(View.VISIBLE);
            addSettingItem(R.id.update_settings, R.drawable.ic_action_update,
                    R.string.update_check, R.string.update_check_summary,
                    new MainActivityTask(activity, (byte) 5));
        } else {
            updateRow.setVisibility(View.GONE);
        }
        this.updateListener = new UpdateListener(
                this,
                activity,
                officialDistribution,
                updateRow
        );
        // Observation is bound to the activity's lifecycle, and close() also removes it
        // explicitly.
        updateChecker.stateHolder.observe(activity, updateListener);
        // A version of 0 is taken to mean no check has run yet, so one check is requested with a
        // false argument.
        if (updateChecker.getState().version == 0L) {
            updateChecker.requestCheck(false);
        }
        lifecycleListener = new DispatchTask(this, (byte) 7);
        deviceHelper.statusItems.observe(activity, lifecycleListener);
        // Gives the device-status holder a chance to refresh now that lifecycleListener is
        // observing it; refresh() repeats the same call later.
        deviceHelper.refreshIfDue();
    }

    /**
     * On the main thread the shared holder instance is returned; any other thread gets a fresh
     * no-argument instance, so the mutable shape scratch buffers are never shared across threads.
     */
    public static SettingsPanel getInstance() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return MainPanelHolder.instance;
        } else {
            return new SettingsPanel();
        }
    }

    public void addSettingItem(int viewId, int iconResId, int titleResId, int summaryResId, Runnable clickAction) {
        final View item = rootView.findViewById(viewId);

        final ImageView icon = item.findViewById(R.id.setting_icon);
        icon.setImageResource(iconResId);
        final TextView title = item.findViewById(R.id.setting_title);
        title.setText(titleResId);
        // The about row's summary needs a format argument, so it is left for the constructor to
        // set.
        if (summaryResId != R.string.about_version) {
            final TextView summary = item.findViewById(R.id.setting_summary);
            summary.setText(summaryResId);
        }
        item.setOnClickListener(new SettingsActionClickListener(clickAction, (byte) 7));
    }

    /**
     * Unlike addSettingItem, this looks the row up under the given parent view, lets the summary
     * wrap over any number of lines, and passes the dialog and copy flag to the click listener.
     */
    public void bindSettingItem(
            View parentView,
            int viewId,
            int iconResId,
            int titleResId,
            int summaryResId,
            ActionDialog dialog,
            boolean showCopyButton
    ) {
        final View item = parentView.findViewById(viewId);
        final ImageView icon = item.findViewById(R.id.setting_icon);
        icon.setImageResource(iconResId);
        final TextView title = item.findViewById(R.id.setting_title);
        title.setText(titleResId);
        final TextView summary = item.findViewById(R.id.setting_summary);
        summary.setText(summaryResId);
        summary.setMaxLines(Integer.MAX_VALUE);
        item.setOnClickListener(new ShareOrUpdateClickListener((byte) 0, this, dialog, showCopyButton));
    }

    public void copyToClipboard(
            int labelResId,
            String text,
            int successResId,
            int errorResId
    ) {
        MainActivity activity = this.activity;
        try {
            // A missing clipboard service is turned into an exception so that it reaches the same
            // catch block as a failing setPrimaryClip.
            ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
            if (clipboard == null) {
                throw new IllegalStateException(StringDecoder.decode(new byte[]{}, ""));
            }
            ClipData clip = ClipData.newPlainText(activity.getString(labelResId), text);
            clipboard.setPrimaryClip(clip);
            // The success toast is only shown below Android 13.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                activity.showToast(activity.getString(successResId));
            }
        } catch (RuntimeException error) {
            Log.w(StringDecoder.decode(new byte[]{}, ""),
                    StringDecoder.decode(new byte[]{}, ""), error);
            activity.showToast(activity.getString(errorResId));
        }
    }

    /**
     * Writes the outline into the given path, not this.path, which is reused as the bounds
     * rectangle for the difference step; cornerAngles, when not null, holds four absolute corner
     * sizes that replace the model's sizes, and size is the interpolation passed to each corner
     * treatment.
     */
    public void buildShapePath(ShapeAppearanceModel corner, float[] cornerAngles, float size, RectF bounds, ShapeAppearancePathProvider.PathListener shapeEdge, Path path) {
        final float boundsCenterX = bounds.centerX();
        final float boundsCenterY = bounds.centerY();
        // Clear the path first
        path.rewind();
        // intersectPath collects edges that overlap a corner, so it must start empty on every
        // call.
        intersectPath.rewind();
        this.path.rewind();
        this.path.addRect(bounds, Path.Direction.CW);

        // First pass: computes every corner's path and both transforms before any drawing, because
        // each edge in the second pass needs the start point of the following corner.
        for (int index = 0; index < 4; index++) {
            PointF pointOnArc = this.pointF;

            CornerSize edgeOffset;
            if (cornerAngles != null) {
                edgeOffset = new AbsoluteCornerSize(cornerAngles[index]);
            } else {
                edgeOffset = switch (index) {
                    case 1 -> corner.getBottomRightCornerSize();
                    case 2 -> corner.getBottomLeftCornerSize();
                    case 3 -> corner.getTopLeftCornerSize();
                    default -> corner.getTopRightCornerSize();
                };
            }

            CornerTreatment cornerSize;
            switch (index) {
                case 1:
                    cornerSize = corner.getBottomRightCorner();
                    break;
                case 2:
                    cornerSize = corner.getBottomLeftCorner();
                    break;
                case 3:
                    cornerSize = corner.getTopLeftCorner();
                    break;
                default:
                    cornerSize = corner.getTopRightCorner();
                    break;
            }

            ShapePath edgePath = edgePaths[index];
            // Builds the corner in local coordinates with a 90 degree sweep, the interpolation and
            // the corner size resolved against the bounds in pixels.
            cornerSize.getCornerPath(edgePath, 90, size, edgeOffset.getCornerSize(bounds));

            // Rotation turns each local corner to face its position: index 0 gives 90, 1 gives
            // 180, 2 gives 270, and 3 wraps to 0 degrees.
            float angle = 90 * ((index + 1) % 4);
            Matrix matrix = this.matrix[index];
            matrix.reset();
            switch (index) {
                case 1:
                    pointOnArc.set(bounds.right, bounds.bottom);
                    break;
                case 2:
                    pointOnArc.set(bounds.left, bounds.bottom);
                    break;
                case 3:
                    pointOnArc.set(bounds.left, bounds.top);
                    break;
                default:
                    pointOnArc.set(bounds.right, bounds.top);
                    break;
            }
            // preRotate after setTranslate means the rotation is applied to the local path first
            // and the translation to the bounds corner second.
            matrix.setTranslate(pointOnArc.x, pointOnArc.y);
            matrix.preRotate(angle);

            // The corner's end point is mapped into view space, and pathTransform is anchored
            // there with the same rotation so the edge continues from that point.
            pos[0] = edgePaths[index].endX;
            pos[1] = edgePaths[index].endY;
            matrix.mapPoints(pos);

            Matrix matrixB = pathTransform[index];
            matrixB.reset();
            matrixB.setTranslate(pos[0], pos[1]);
            matrixB.preRotate(angle);
        }
        // Second pass: walks the corners in order, drawing each corner and then the straight edge
        // to the next one.
        for (int index2 = 0; index2 < 4; index2++) {
            ShapePath edgePath = edgePaths[index2];
            Matrix matrix = this.matrix[index2];
            // Local start point (0, startY) is mapped into view space; the first corner begins the
            // contour, and later ones join it with a line from the previous edge.
            pos[0] = 0.0f;
            pos[1] = edgePath.startY;
            matrix.mapPoints(pos);
            if (index2 == 0) {
                path.moveTo(pos[0], pos[1]);
            } else {
                path.lineTo(pos[0], pos[1]);
            }

            edgePaths[index2].applyToPath(matrix, path);

            if (shapeEdge != null) {
                final ShapePath edgePath2 = edgePaths[index2];
                final Matrix matrix2 = this.matrix[index2];
                // A copy of the matrix is handed over because the shared matrices are reset on the
                // next call.
                shapeEdge.onCornerPathCreated(edgePath2, new Matrix(matrix2), index2);
            }

            ShapePath edgePath3 = this.edgePath;
            Path pathB = this.pathB;

            // Index of the following corner, wrapping from 3 back to 0.
            int part = (index2 + 1) % 4;
            pos[0] = edgePaths[index2].endX;
            pos[1] = edgePaths[index2].endY;
            matrix.mapPoints(pos);

            float[] p = pointsPosition;
            ShapePath ep3 = edgePaths[part];
            p[0] = 0.0f;
            p[1] = ep3.startY;
            this.matrix[part].mapPoints(p);
            // Gap from this corner's end to the next corner's start, shortened by 0.001 and
            // clamped at 0; an end at (100, 20) and a start at (100, 80) give 59.999.
            float diagonalLength = Math.max((float) Math.hypot(pos[0] - p[0], pos[1] - p[1]) - 0.001f, 0.0f);

            pos[0] = edgePaths[index2].endX;
            pos[1] = edgePaths[index2].endY;
            matrix.mapPoints(pos);
            float offset = index2 == 1 || index2 == 3 ? Math.abs(boundsCenterX - pos[0]) : Math.abs(boundsCenterY - pos[1]);
            // The edge starts at the local origin and runs along local x for the gap length;
            // pathTransform turns it to follow the side of the bounds.
            edgePath3.reset(0.0f, 0.0f, 270.0f, 0.0f);
            edgePath3.lineTo(diagonalLength, 0.0f);

            pathB.reset();
            edgePath3.applyToPath(pathTransform[index2], pathB);

            // hasEdgeIntersection intersects pathB in place, so pathB no longer holds the whole
            // edge afterwards; an overlapping edge is drawn into intersectPath as its own segment
            // instead of extending the main outline.
            if (hasEdgeIntersection(pathB, index2) || hasEdgeIntersection(pathB, part)) {
                pathB.op(pathB, this.path, Path.Op.DIFFERENCE);
                pos[0] = 0.0f;
                pos[1] = edgePath3.startY;
                pathTransform[index2].mapPoints(pos);
                intersectPath.moveTo(pos[0], pos[1]);
                edgePath3.applyToPath(pathTransform[index2], intersectPath);
            } else {
                edgePath3.applyToPath(pathTransform[index2], path);
            }

            if (shapeEdge != null) {
                Matrix matrix2 = pathTransform[index2];
                shapeEdge.onEdgePathCreated(edgePath3, new Matrix(matrix2), index2);
            }
        }
        path.close();
        intersectPath.close();

        // Merge the overlapping edge paths into the outline
        if (!intersectPath.isEmpty()) {
            path.op(intersectPath, Path.Op.UNION);
        }
    }

    /**
     * Draws the given corner into cornerPath with its matrix, replaces input with its intersection
     * with that corner, and tests the bounds of what remains; the caller's input path is changed
     * by this call.
     */
    public boolean hasEdgeIntersection(Path input, int index) {
        Path path2 = this.cornerPath;
        path2.reset();
        edgePaths[index].applyToPath(matrix[index], path2);
        // Perform the intersection
        RectF rect = new RectF();
        input.computeBounds(rect, true);
        path2.computeBounds(rect, true);
        input.op(path2, Path.Op.INTERSECT);
        input.computeBounds(rect, true);
        return !rect.isEmpty() || (rect.width() > 1.0f && rect.height() > 1.0f);
    }

    /**
     * Allocates only the shape scratch objects, four of each per-corner kind; activity, rootView
     * and the observers stay null, so this instance serves buildShapePath rather than the settings
     * page.
     */
    public SettingsPanel() {
        edgePaths = new ShapePath[4];
        matrix = new Matrix[4];
        pathTransform = new Matrix[4];
        pointF = new PointF();
        intersectPath = new Path();
        path = new Path();
        edgePath = new ShapePath();
        pos = new float[2];
        pointsPosition = new float[2];
        pathB = new Path();
        cornerPath = new Path();
        for (int i = 0; i < 4; i++) {
            edgePaths[i] = new ShapePath();
            matrix[i] = new Matrix();
            pathTransform[i] = new Matrix();
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void refresh() {
        deviceHelper.refreshIfDue();
    }

    @Override
    public void close() {
        if (secondaryDialog != null) {
            secondaryDialog.dismiss();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        if (tertiaryDialog != null) {
            tertiaryDialog.dismiss();
        }
        deviceHelper.statusItems.removeObserver(lifecycleListener);
        updateChecker.stateHolder.removeObserver(updateListener);
    }
}
