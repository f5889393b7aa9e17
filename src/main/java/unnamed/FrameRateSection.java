/*
 * Drives a graphics-mode toggle group and a set of frame-rate chips, keeping the chosen rate
 * within what the host display and the renderer allow. Modes are coded 0 for auto, 1 for GPU and 2
 * for CPU, and below API 30 CPU is forced. The constructor seeds both controls from a
 * DeviceProfile and attaches listeners. saveState and restoreState round-trip the selection
 * through a Bundle. updateHints clamps the checked chip, enables only reachable rates and rewrites
 * both hint texts.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.dalbelix.app.x86_64.R;

public final class FrameRateSection {
    public final View rootView;
    public final MaterialButtonToggleGroup graphicsGroup;
    public final ChipGroup frameRateGroup;

    /**
     * Starts false in TV mode and is saved and restored with the rest of the state.
     */
    public boolean frameRateEnabled;
    /**
     * Holds the highest requested rate that exceeded the allowed maximum, so the hint can report
     * it; 0 means there is nothing to report.
     */
    public int adjustedFrameRate;
    public boolean restoringState;

    /**
     * Index-parallel to DisplayProfile.refreshRates, so entry i of each array describes the same
     * chip; the loops below assume four entries.
     */
    public static final int[] frameRateIds = {
            R.id.frame_rate_30, R.id.frame_rate_60, R.id.frame_rate_90, R.id.frame_rate_120
    };

    public FrameRateSection(View view, DeviceProfile profile, boolean tvMode, TaskDispatcher dispatcher) {
        rootView = view;
        graphicsGroup = view.findViewById(R.id.graphics_group);
        frameRateGroup = view.findViewById(R.id.frame_rate_group);

        frameRateEnabled = !tvMode;

        int tier = profile.tier;
        // Below API 30 the profile tier is ignored and CPU is checked, and the GPU and auto
        // buttons are disabled just below. Otherwise tier 1 maps to GPU, tier 2 to CPU and any
        // other tier to auto.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) tier = 2; // forced CPU pre-30
        graphicsGroup.check(
                tier == 1 ? R.id.graphics_gpu : (tier == 2 ? R.id.graphics_cpu : R.id.graphics_auto));
        view.findViewById(R.id.graphics_gpu).setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
        view.findViewById(R.id.graphics_auto).setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
        selectFrameRate(profile.refreshRate);

        graphicsGroup.addOnButtonCheckedListener(new GraphicsListener(this, tvMode, view, dispatcher));
        frameRateGroup.setOnCheckedStateChangeListener(new DispatchTask(this, (byte) 3));
    }

    public final int getSelectedGraphicsMode() {
        int id = graphicsGroup.getCheckedButtonId();
        int mode = id == R.id.graphics_gpu ? 1
                : id == R.id.graphics_cpu ? 2 : 0;
        // The mode is still read from the checked button, but below API 30 the result is always 2.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return 2; // forced software pre-30
        return mode;
    }

    public final void restoreState(Bundle state) {
        // Returns early when the Bundle lacks the mode key, which leaves the constructor's
        // defaults in place.
        if (!state.containsKey(StringDecoder.decode(new byte[]{}, ""))) return;
        restoringState = true;
        try {
            int mode = state.getInt(StringDecoder.decode(new byte[]{}, ""));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) mode = 2;
            graphicsGroup.check(
                    mode == 1 ? R.id.graphics_gpu
                    : mode == 2 ? R.id.graphics_cpu : R.id.graphics_auto);
            // The rate defaults to 60 when absent, and a rate that matches no chip leaves the
            // current chip checked.
            selectFrameRate(state.getInt(StringDecoder.decode(new byte[]{}, ""), 60));
            frameRateEnabled = state.getBoolean(StringDecoder.decode(new byte[]{}, ""));
            adjustedFrameRate = state.getInt(StringDecoder.decode(new byte[]{}, ""));
        } finally {
            // Cleared in finally so that a failed read cannot leave the flag raised; updateHints
            // then runs with it false.
            restoringState = false;
        }
        updateHints();
    }

    public final void saveState(Bundle out) {
        out.putInt(StringDecoder.decode(new byte[]{}, ""), getSelectedGraphicsMode());
        out.putInt(StringDecoder.decode(new byte[]{}, ""), getCheckedFrameRate());
        out.putBoolean(StringDecoder.decode(new byte[]{}, ""), frameRateEnabled);
        out.putInt(StringDecoder.decode(new byte[]{}, ""), adjustedFrameRate);
    }

    public final void updateHints() {
        Context c = rootView.getContext();
        int maxHost = DisplayProfile.maxRefreshRate(c);
        int graphicsMode = getSelectedGraphicsMode();
        boolean cpu = graphicsMode == 2;
        // Software rendering caps the usable rate at 60, whatever the display allows.
        if (cpu) maxHost = Math.min(maxHost, 60);
        // Example: in CPU mode with the 90 chip checked, maxHost is at most 60, so
        // adjustedFrameRate becomes at least 90 and the chip whose rate equals maxHost is checked,
        // if one exists.
        if (getCheckedFrameRate() > maxHost) {
            adjustedFrameRate = Math.max(adjustedFrameRate, getCheckedFrameRate());
            selectFrameRate(maxHost);
        }
        // Once the limit covers the remembered rate, the note is dropped.
        if (adjustedFrameRate <= maxHost) adjustedFrameRate = 0;
        for (int i = 0; i < 4; i++)
            rootView.findViewById(frameRateIds[i]).setEnabled(DisplayProfile.refreshRates[i] <= maxHost);
        int graphicsHint = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                ? R.string.graphics_legacy_cpu
                : graphicsMode == 0
                        ? R.string.graphics_rendering_hint_short
                        : cpu ? R.string.graphics_software_hint : R.string.graphics_hardware_hint;
        ((TextView) rootView.findViewById(R.id.graphics_hint)).setText(graphicsHint);

        // The second format argument is the limit capped at 30 for CPU or 60 otherwise; for
        // example, CPU on a 120 Hz host gives 60 and 30.
        String base = c.getString(cpu ? R.string.frame_rate_cpu_limit : R.string.frame_rate_host_limit,
                maxHost, Math.min(maxHost, graphicsMode == 2 ? 30 : 60));
        String hint = adjustedFrameRate > 0
                ? base + StringDecoder.decode(new byte[]{}, "") + c.getString(R.string.frame_rate_adjusted, adjustedFrameRate, getCheckedFrameRate())
                : base;
        ((TextView) rootView.findViewById(R.id.frame_rate_hint)).setText(hint);
    }

    public final void selectFrameRate(int value) {
        // The previous value is put back rather than cleared, so a call made during restoreState
        // keeps the flag raised for the rest of that restore.
        boolean old = restoringState;
        restoringState = true;
        try {
            for (int i = 0; i < 4; i++) {
                if (DisplayProfile.refreshRates[i] == value) {
                    frameRateGroup.check(frameRateIds[i]);
                }
            }
        } finally {
            restoringState = old;
        }
    }

    public final int getCheckedFrameRate() {
        for (int i = 0; i < 4; i++)
            if (frameRateGroup.getCheckedChipId() == frameRateIds[i]) return DisplayProfile.refreshRates[i];
        // Reached when no chip, or an unlisted one, is checked; the problem is logged and 0 is
        // returned instead of throwing.
        ErrorReporter.logError(StringDecoder.decode(new byte[]{}, ""));
        return 0;
    }
}
