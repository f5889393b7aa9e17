/*
 * Bridges two asynchronous results back into the capability guide. The permission result updates
 * one flag bit and redraws the guide, and the fragment result posts the guide's next step.
 */
package unnamed;

import android.os.Bundle;

import androidx.fragment.app.FragmentResultListener;

import java.util.Map;

/**
 * Results that come back to the capability guide: the answer to a runtime-permission request it made for one
 * capability (switch on what was granted, then show the guide again), and the environment tutorial's fragment result
 * (the start flow goes on where it stood).
 */
public final class GuideResultCallback implements ResultCallback, FragmentResultListener {
    public final CapabilityGuideController guide;

    public GuideResultCallback(CapabilityGuideController guide) {
        this.guide = guide;
    }

    @Override
    public void onResult(Object result) {
        // The capability being asked for is read and then reset to -1, so a later result with no
        // request of its own changes no flag.
        int capability = guide.acknowledgedKind;
        guide.acknowledgedKind = -1;
        if (capability >= 0 && result instanceof Map) {
            // An empty map counts as refused, and every entry must be Boolean.TRUE; for example,
            // {a=true, b=false} gives false.
            boolean granted = !((Map) result).isEmpty();
            for (Object value : ((Map) result).values()) {
                granted &= Boolean.TRUE.equals(value);
            }
            // Even when everything was granted, the bit is set only if CapabilityChecker also
            // reports the capability as permitted.
            guide.setFlagBit(capability, granted && CapabilityChecker.fromContext(guide.activity).isPermitted(capability));
        }
        guide.refreshGuideViews();
    }

    /**
     * The tutorial closed. If it sent the user to the settings, the activity's resume takes the flow on; otherwise the
     * guide goes on once the tutorial is gone.
     */
    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        if (!result.getBoolean(StringDecoder.decode(new byte[]{}, ""))) {
            // Posting to the decor view defers the step to a later turn of the UI thread's queue
            // instead of running it inside the result dispatch.
            guide.activity.getWindow().getDecorView().post(new TaskDispatcher(guide, (byte) 18));
        }
    }
}
