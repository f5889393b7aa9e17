/*
 * A SurfaceView subclass with no behaviour of its own: its three constructors forward to
 * SurfaceView, so it can be built in code or inflated from a layout, with or without a default
 * style attribute.
 */
package com.dalbelix.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** The surface the guest screen is drawn on (activity_display's vm_display). */
public final class GuestSurfaceView extends SurfaceView {
    public GuestSurfaceView(Context context) {
        super(context);
    }

    public GuestSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuestSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
