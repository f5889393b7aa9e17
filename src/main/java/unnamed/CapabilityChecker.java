/*
 * Works out which of seven capability kinds the device offers and the app may use. The kinds are
 * indices 0 to 6 in capabilityImpactStrings order: microphone, camera, location, clipboard,
 * sensors, notifications and local network. fromContext takes a one-time snapshot into two
 * bitmasks, where bit 1 << kind stands for each kind, plus a location-service flag and a
 * precise-location flag. effectiveMask and isActive combine those masks, and describeStatus turns
 * them into one localized line per kind. The static helpers wrap platform calls, so a
 * RuntimeException is logged and read as "not present" or "not granted" rather than escaping.
 */
package unnamed;

import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;

import com.dalbelix.app.x86_64.R;

public final class CapabilityChecker {
	/**
	 * Bit 1 << kind is set when the device or SDK level offers that kind; only fromContext fills
	 * it.
	 */
	public int availableMask;
	/**
	 * Bit 1 << kind is set when the grants for that kind are held or are not needed on this SDK
	 * level; fromContext always sets bits 8 and 16.
	 */
	public int permissionMask;
	/**
	 * Whether the system location service is switched on; it is also false when the lookup threw.
	 */
	public boolean locationEnabled;
	/**
	 * True only when the first of the two location grants checked in fromContext is held; it alone
	 * selects the precise wording in describeStatus.
	 */
	public boolean preciseLocation;

	/** Checks whether the current OS/device exposes the capability backed by one permission toggle. */
	public boolean isAvailable(int kind) {
		return (availableMask & (1 << kind)) != 0;
	}

	/** Returns one localized status line describing fallback, denial, opt-out, or location precision. */
	public String describeStatus(android.content.Context context, int kind, boolean requested) {
		// The checks run in order and the first failing one picks the message: unavailable,
		// location service off (kind 2 only), missing grant, switched off by the user, then
		// precise or approximate location, or ready. For example, kind 2 that is available and
		// granted but has the location service off gives capability_location_disabled even when
		// requested.
		int status;
		if (!isAvailable(kind)) {
			status = R.string.capability_unavailable;
		} else if (kind == 2 && !locationEnabled) {
			status = R.string.capability_location_disabled;
		} else if (!isPermitted(kind)) {
			status = R.string.capability_permission_required;
		} else if (!requested) {
			status = R.string.capability_off;
		} else if (kind == 2) {
			status = preciseLocation
					? R.string.capability_location_precise
					: R.string.capability_location_approximate;
		} else {
			status = R.string.capability_ready;
		}
		// Only a requested and fully active kind gets the bare status. Every other case formats
		// the status together with capabilityImpactStrings[kind], so kind must lie within 0..6
		// here or the array index throws.
		return requested && isActive(kind)
				? context.getString(status)
				: context.getString(R.string.capability_status_impact,
				context.getString(status),
				context.getString(capabilityImpactStrings[kind]));
	}

	/** Checks whether one platform permission is currently granted for the requested capability. */
	public boolean isPermitted(int kind) {
		return (permissionMask & (1 << kind)) != 0;
	}

	/** Combines OS availability, permission grants, and enabled state for each media kind. */
	public int effectiveMask() {
		// Uses the same bit layout as the masks, where bit 4 is kind 2. Example: available
		// 0b0000111 and permitted 0b0011101 give 0b0000101, and with the location service off this
		// becomes 0b0000001.
		int mask = availableMask & permissionMask;
		if (!locationEnabled) {
			mask &= ~4;
		}
		return mask;
	}

	/** Checks whether this capability is currently usable. */
	public boolean isActive(int kind) {
		// Recomputes effectiveMask on each call instead of caching it.
		return (effectiveMask() & (1 << kind)) != 0;
	}

	/**
	 * Indexed by kind, so its order fixes which number means which capability in describeStatus.
	 */
	public static final int[] capabilityImpactStrings = {
			R.string.capability_microphone_impact,
			R.string.capability_camera_impact,
			R.string.capability_location_impact,
			R.string.capability_clipboard_impact,
			R.string.capability_sensors_impact,
			R.string.capability_notifications_impact,
			R.string.capability_local_network_impact,
	};

    /** Returns the runtime permissions a capability needs, taking the SDK level into account. */
    public static String[] getRequiredPermissions(int kind) {
        // Kinds 3 and 4 fall to default and need no runtime permission, and kind 2 lists two.
        // Kinds 5 and 6 need one only from SDK 33 and 37; below that they get an empty array.
        switch (kind) {
            case 0:
                return new String[] {
                        StringDecoder.decode(new byte[0], "")};
            case 1:
                return new String[] {
                        StringDecoder.decode(new byte[0], "")};
            case 2:
                return new String[] {
                        StringDecoder.decode(new byte[0], ""),
                        StringDecoder.decode(new byte[0], "")};
            case 5:
                return Build.VERSION.SDK_INT >= 33
                        ? new String[] {StringDecoder.decode(
                                new byte[0], "")}
                        : new String[0];
            case 6:
                return Build.VERSION.SDK_INT >= 37
                        ? new String[] {StringDecoder.decode(
                                new byte[0], "")}
                        : new String[0];
            default:
                return new String[0];
        }
    }

    /** Checks hardware/provider capabilities and runtime grants. */
    public static CapabilityChecker fromContext(android.content.Context context) {
        // Bit 4 for location requires the LocationManager to report at least one provider.
        int available = 0;
        if (hasSystemFeature(context, StringDecoder.decode(new byte[0], "")))
            available |= 1;
        if (hasSystemFeature(context, StringDecoder.decode(new byte[0], "")))
            available |= 2;
        LocationManager locationManager =
                (LocationManager) getSystemServiceOrNull(
                        context, LocationManager.class);
        boolean locationEnabled = false;
        // Both location calls share one try, so a throw from isLocationEnabled keeps bit 4 if it
        // was already added but leaves locationEnabled false.
        try {
            if (locationManager != null
                    && !locationManager.getAllProviders().isEmpty()) {
                available |= 4;
            }
            locationEnabled =
                    locationManager != null
                            && androidx.core.location.LocationManagerCompat
                                            .isLocationEnabled(
                                                    locationManager);
        } catch (RuntimeException e) {
            android.util.Log.w(StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], ""), e);
        }
        if (getSystemServiceOrNull(context, ClipboardManager.class) != null)
            available |= 8;
        if (getSystemServiceOrNull(context, SensorManager.class) != null)
            available |= 16;
        // Kinds 5 and 6 count as available purely by SDK level, with no device check.
        if (Build.VERSION.SDK_INT >= 33)
            available |= 32;
        if (Build.VERSION.SDK_INT >= 37)
            available |= 64;

        int permitted = 0;
        if (isPermissionGranted(context, StringDecoder.decode(new byte[0], "")))
            permitted |= 1;
        if (isPermissionGranted(context, StringDecoder.decode(new byte[0], "")))
            permitted |= 2;
        // preciseLocation comes from one grant, while either of the two location grants sets bit
        // 4, so an approximate-only grant still permits kind 2.
        boolean preciseLocation =
                isPermissionGranted(context, StringDecoder.decode(new byte[0], ""));
        if (preciseLocation
                || isPermissionGranted(context, StringDecoder.decode(new byte[0], "")))
            permitted |= 4;
        // Clipboard and sensors are always treated as permitted.
        permitted |= 24;
        // Below SDK 33 and 37 these grants for kinds 5 and 6 don't exist, so those bits are set
        // without asking.
        if (Build.VERSION.SDK_INT < 33
                || isPermissionGranted(context, StringDecoder.decode(new byte[0], "")))
            permitted |= 32;
        if (Build.VERSION.SDK_INT < 37
                || isPermissionGranted(context, StringDecoder.decode(new byte[0], "")))
            permitted |= 64;

        // Each call builds a new, separate snapshot that does not change when grants change later.
        CapabilityChecker checker = new CapabilityChecker();
        checker.availableMask = available;
        checker.permissionMask = permitted;
        checker.locationEnabled = locationEnabled;
        checker.preciseLocation = preciseLocation;
        return checker;
    }

    /** Checks whether permission is granted. */
    public static boolean isPermissionGranted(android.content.Context context, String permission) {
        try {
            // Any RuntimeException from the check is logged and reported as not granted.
            return androidx.core.content.ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            android.util.Log.w(
                    StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], ""), e);
            return false;
        }
    }

    public static boolean hasSystemFeature(android.content.Context context, String feature) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // A null PackageManager and a throwing lookup both yield false.
            return packageManager != null && packageManager.hasSystemFeature(feature);
        } catch (RuntimeException e) {
            android.util.Log.w(
                    StringDecoder.decode(new byte[0], ""), StringDecoder.decode(new byte[0], ""), e);
            return false;
        }
    }

    /**
     * Returns null both when the platform has no such service and when the lookup throws. The log
     * message appends the class's simple name, and callers must cast the result.
     */
    public static Object getSystemServiceOrNull(
            android.content.Context context, Class serviceClass) {
        try {
            return context.getSystemService(serviceClass);
        } catch (RuntimeException e) {
            android.util.Log.w(
                    StringDecoder.decode(new byte[0], ""),
                    StringDecoder.decode(new byte[0], "")
                            .concat(serviceClass.getSimpleName()),
                    e);
            return null;
        }
    }
}
