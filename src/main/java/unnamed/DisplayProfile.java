/*
 * Holds six display settings checked by the constructor and turns them into a StatusRecord
 * describing one stream. fromPreferences reads the six values from shared preferences and falls
 * back to fixed defaults when a read or the construction fails. buildStreamInfo either uses the
 * stored size and density or, when mode is nonzero, derives them from the default display. It then
 * picks a render mode, a refresh rate through maxRefreshRate, a random id and an orientation
 * region. The shared refreshRates table bounds both the constructor's frame-rate check and the
 * value maxRefreshRate returns.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;

import androidx.core.graphics.Insets;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;

public final class DisplayProfile {
	/**
	 * The constructor requires mode to equal one of these entries.
	 */
	public static final int[] validModes = {};

	/**
	 * Frame rates the constructor allows, and the only values maxRefreshRate can return.
	 */
	public static final int[] refreshRates = {
		30, 60, 90, 120,
	};

	/**
	 * Zero means the stored width, height and dpi are used as-is; any other value is a target
	 * short side in pixels that buildStreamInfo scales the display to.
	 */
	public final int mode;
	/**
	 * Must be 0 or 1; 0 gives a portrait stream and any other value a landscape one.
	 */
	public final int lockFlag;
	public final int width;
	public final int height;
	public final int dpi;
	public final int fps;

	/**
	 * Each check folds into a failure flag instead of returning early. The final test needs mode
	 * in validModes, fps in refreshRates, lock 0 or 1, width and height each within 320..2560,
	 * their product at most 4194304, and dpi within 120..640.
	 */
	public DisplayProfile(
		int modeVal,
		int lockVal,
		int wVal,
		int hVal,
		int dpiVal,
		int fpsVal
	) {
		boolean validModeMatch;
		int mIdx;
		boolean validLock;
		boolean valid = false;
		boolean validFps = false;
		
		for (mIdx = 0; mIdx < validModes.length; mIdx++) {
			validModeMatch = false;
			if (validModes[mIdx] == modeVal) {
				validModeMatch = true;
			}
			valid = valid || validModeMatch;
		}
		
		// The bound 4 is refreshRates.length; fps must match an entry exactly, so 50 or 59 fails.
		for (mIdx = 0; mIdx < 4; mIdx++) {
			validLock = false;
			if (refreshRates[mIdx] == fpsVal) {
				validLock = true;
			}
			validFps = validFps || validLock;
		}
		
		boolean checkInValid = !valid;
		if (!validFps) {
			checkInValid = true;
		} else {
			checkInValid = !valid;
		}
		
		boolean checkInLock = checkInValid;
		// A negative lock fails here and one above 1 fails just below, so only 0 and 1 pass.
		if (lockVal < 0) {
			checkInLock = true;
		} else {
			checkInLock = checkInValid;
		}
		
		validLock = checkInLock;
		if (lockVal > 1) {
			validLock = true;
		}
		
		boolean wIsValid = false;
		if (wVal < 320) {
			wIsValid = true;
		} else if (wVal > 2560) {
			wIsValid = true;
		} else {
			wIsValid = false;
		}
		
		boolean hIsValid = false;
		if (hVal < 320) {
			hIsValid = true;
		} else if (hVal > 2560) {
			hIsValid = true;
		} else {
			hIsValid = false;
		}
		
		boolean aspectInValid = wIsValid;
		if (wIsValid || hIsValid) {
			aspectInValid = true;
		} else {
			aspectInValid = wIsValid;
		}
		
		boolean aspectInValidWithMult = aspectInValid;
		// The product is taken in long so two large ints cannot overflow. For example, 2560 x 2560
		// = 6553600 exceeds 4194304 and fails even though each side is in range.
		if ((long)wVal * (long)hVal > 4194304L) {
			aspectInValidWithMult = true;
		} else {
			aspectInValidWithMult = aspectInValid;
		}
		
		boolean dpiInValid = aspectInValidWithMult;
		if (dpiVal < 120) {
			dpiInValid = true;
		} else {
			dpiInValid = aspectInValidWithMult;
		}
		
		aspectInValidWithMult = dpiInValid;
		if (dpiVal > 640) {
			aspectInValidWithMult = true;
		} else {
			aspectInValidWithMult = dpiInValid;
		}
		
		// Fields are assigned only in the else branch, so an instance never holds values that
		// failed a check.
		if (!valid || !validFps || validLock || aspectInValidWithMult) {
			ErrorReporter.fail(StringDecoder.decode(new byte[] {  }, ""));
			throw null;
		} else {
			mode = modeVal;
			lockFlag = lockVal;
			width = wVal;
			height = hVal;
			dpi = dpiVal;
			fps = fpsVal;
		}
	}

	/**
	 * Reads the six values in constructor order, each defaulting when its key is absent: mode 720,
	 * lock 0, 720 x 1280, 320 dpi and 30 fps.
	 */
	public static DisplayProfile fromPreferences(Context appContext) {
		SharedPreferences prefs;
		String prefName;
		int modeDefault;
		int lockDefault;
		int wDefault;
		int hDefault;
		int dpiDefault;
		int fpsDefault;
		
		// The preferences file is opened outside the try, so only the reads and the construction
		// fall under the catch.
		prefs = appContext.getSharedPreferences(StringDecoder.decode(new byte[] {  }, ""), Context.MODE_PRIVATE);
		try {
			prefName = StringDecoder.decode(new byte[] {  }, "");
			modeDefault = 720;
			modeDefault = prefs.getInt(prefName, modeDefault);

			prefName = StringDecoder.decode(new byte[] {  }, "");
			lockDefault = 0;
			lockDefault = prefs.getInt(prefName, lockDefault);

			prefName = StringDecoder.decode(new byte[] {  }, "");
			wDefault = 720;
			wDefault = prefs.getInt(prefName, wDefault);

			prefName = StringDecoder.decode(new byte[] {  }, "");
			hDefault = 1280;
			hDefault = prefs.getInt(prefName, hDefault);

			prefName = StringDecoder.decode(new byte[] {  }, "");
			dpiDefault = 320;
			dpiDefault = prefs.getInt(prefName, dpiDefault);

			prefName = StringDecoder.decode(new byte[] {  }, "");
			fpsDefault = 30;
			fpsDefault = prefs.getInt(prefName, fpsDefault);

			return new DisplayProfile(
				modeDefault,
				lockDefault,
				wDefault,
				hDefault,
				dpiDefault,
				fpsDefault
			);
		} catch (IllegalArgumentException | ClassCastException ex) {
			// A ClassCastException here means a key holds a non-int value. The error is logged and
			// the whole profile reverts to the defaults, not just the bad key.
			Log.e(
				StringDecoder.decode(new byte[] {  }, ""),
				StringDecoder.decode(new byte[] {  }, ""),
				ex
			);
			return new DisplayProfile(720, 0, 720, 1280, 320, 30);
		}
	}

	/**
	 * Returns the largest refreshRates entry not above the display's top rate plus 1 Hz, or 30
	 * when even 30 is above it.
	 */
	public static int maxRefreshRate(Context ctx) {
		DisplayManager displayManager = ctx.getSystemService(DisplayManager.class);
		Display display = null;
		if (displayManager == null) {
			display = null;
		} else {
			display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
		}

		// With no display this 60 stands, so the result is 60.
		float maxRate = 60.0f;
		if (display != null) {
			Display.Mode currentMode = display.getMode();
			Display.Mode[] supportedModes = display.getSupportedModes();

			int mIdx = 0;
			maxRate = 0.0f;
			int smLength = supportedModes.length;

			// Highest refresh rate among modes with the current physical resolution
			for (int smLoopIdx = 0; smLoopIdx < smLength; smLoopIdx++) {
				Display.Mode mode = supportedModes[smLoopIdx];
				if (mode.getPhysicalWidth() == currentMode.getPhysicalWidth()) {
					boolean heightMatch = false;
					if (mode.getPhysicalHeight() == currentMode.getPhysicalHeight()) {
						heightMatch = true;
					} else {
						heightMatch = false;
					}

					if (heightMatch) {
						maxRate = Math.max(maxRate, mode.getRefreshRate());
					}
				}
			}

			// If no mode matched the current resolution, maxRate stays 0 and the display's current
			// rate is used instead.
			mIdx = (maxRate > 0.0f) ? 1 : 0;
			if (mIdx == 0) {
				maxRate = display.getRefreshRate();
			}
		}

		int i = 0;
		int mIdx = 30;

		for (int rrIdx = i; rrIdx < 4; rrIdx++) {
			i = refreshRates[rrIdx];
			float threshold = (float) i;
			// The 1 Hz slack lets near rates round up: 59.94 becomes 60.94, so 60 is chosen, and
			// 89.5 becomes 90.5, so 90 is chosen.
			float currentRate = 1.0f + maxRate;
			if (threshold <= currentRate) {
				mIdx = i;
			}
		}

		return mIdx;
	}

	/**
	 * Returns null when mode is nonzero and the default display is missing, invalid or under 320
	 * on its short side. tier goes into the record unchanged, but it affects the render mode only
	 * on API 30 and up.
	 */
	public final StatusRecord buildStreamInfo(Context context, int tier, boolean cpuFallback) {
		int mRefreshRate;
		int streamMode;
		int effectiveTier;
		int finalStreamWidth;
		int finalStreamHeight;
		int targetRotation;
		
		int streamWidth = this.width;
		int streamHeight = this.height;
		int streamDpi = this.dpi;
		DisplayManager localDisplayManager = context.getSystemService(DisplayManager.class);
		Display realDisplay = null;
		if (localDisplayManager == null) {
			realDisplay = null;
		} else {
			realDisplay = localDisplayManager.getDisplay(Display.DEFAULT_DISPLAY);
		}
		
		if (this.mode != 0) {
			if (realDisplay == null || !realDisplay.isValid()) {
				ErrorReporter.warn(StringDecoder.decode(new byte[] {  }, ""));
				return null;
			}
			
			Point curDisplaySize = new Point();
			realDisplay.getRealSize(curDisplaySize);
			// Short and long sides are taken regardless of the current rotation.
			int disMinSide = Math.min(curDisplaySize.x, curDisplaySize.y);
			int disMaxSide = Math.max(curDisplaySize.x, curDisplaySize.y);
			
			if (disMinSide < 320) {
				ErrorReporter.warn(StringDecoder.decode(new byte[] {  }, ""));
				return null;
			}
			
			double vScale = (double) this.mode;
			double vMinSide = (double) disMinSide;
			double vMaxSide = (double) disMaxSide;
			
			// Scale down to the target short side, at most 2560 on the long side and 4194304 pixels in total
			double targetScale = 1.0;
			// Starting at 1.0 means the stream is never larger than the display. Example: a 1440 x
			// 3200 display with mode 720 gives 720/1440 = 0.5, 2560/3200 = 0.8 and
			// sqrt(4194304/4608000) ≈ 0.95, so the scale is 0.5.
			double temp = vScale / vMinSide;
			targetScale = Math.min(targetScale, temp);

			temp = 2560.0 / vMaxSide;
			targetScale = Math.min(targetScale, temp);

			// The pixel cap limits area, so its side factor is a square root; the long multiply
			// keeps the product from overflowing int.
			temp = 4194304.0 / ((long) disMinSide * disMaxSide);
			temp = Math.sqrt(temp);
			targetScale = Math.min(targetScale, temp);
			
			// & -2 clears the lowest bit, rounding each side down to even, so 1081 becomes 1080.
			// The example above yields 720 x 1600.
			streamWidth = ((int) Math.floor(vMinSide * targetScale)) & -2;
			streamHeight = ((int) Math.floor(vMaxSide * targetScale)) & -2;
			
			// A display context is used so smallestScreenWidthDp reflects the default display.
			Context localContext = context.createDisplayContext(realDisplay);

			try {
				Configuration config = localContext.getResources().getConfiguration();
				int smallestScreenWidthDp = config.smallestScreenWidthDp;
				
				int minDpiCheck = 120;
				int maxDpiCheck = 640;
				
				int baseWidth = 600;
				if (AppInitializer.getKind(context) == AppInitializer.TYPE_TV) {
					baseWidth = 360;
				} else {
					// TV kinds use a 360 dp base; others use at least 600, so a wider smallest
					// width lowers the density.
					baseWidth = Math.max(600, smallestScreenWidthDp);
				}
				
				// Density is the stream width at 160 dpi per base-width dp, clamped to 120..640.
				// For example, 720 * 160 / 600 = 192, while a TV base gives 720 * 160 / 360 = 320.
				streamDpi = Math.max(minDpiCheck, Math.min(maxDpiCheck, 
				Math.round((float) streamWidth * 160.0f / (float) baseWidth)));
			} catch (IOException ex) {
				String errMsg = StringDecoder.decode(new byte[] {  }, "");
				IllegalStateException wrappedEx = new IllegalStateException(errMsg, ex);
				throw wrappedEx;
			}
		}
		
		int veryMinSide = Math.min(streamWidth, streamHeight);
		int veryMaxSide = Math.max(streamWidth, streamHeight);
		
		// Below API 30 the tier is forced to 2, which always selects CPU rendering.
		if (Build.VERSION.SDK_INT >= 30) {
			effectiveTier = tier;
		} else {
			effectiveTier = 2;
		}
		
		boolean cpuRendering = false;
		// CPU rendering is chosen for tier 2 or when cpuFallback is set; streamMode records it as
		// 2, otherwise 1.
		if (effectiveTier == 2) {
			cpuRendering = true;
		} else if (cpuFallback) {
			cpuRendering = true;
		} else {
			cpuRendering = false;
		}
		
		if (cpuRendering) {
			streamMode = 2;
		} else {
			streamMode = 1;
		}
		
		// cpuFallback pins the rate to 30 without querying the display; otherwise the profile's
		// fps is capped by what the display reaches.
		if (!cpuFallback) {
			mRefreshRate = maxRefreshRate(context);
			mRefreshRate = Math.min(this.fps, mRefreshRate);
		} else {
			mRefreshRate = 30;
		}
		
		int finalRefreshRate = mRefreshRate;
		if (cpuRendering) {
			// CPU rendering adds a cap of 60, so a 120 fps profile on a 120 Hz display yields 60.
			finalRefreshRate = Math.min(mRefreshRate, 60);
		}
		
		long randomStreamId;
		// Masking with Long.MAX_VALUE clears the sign bit and the loop rejects 0, so the id is
		// always positive.
		do {
			SecureRandom rnd = new SecureRandom();
			randomStreamId = rnd.nextLong() & Long.MAX_VALUE;
		} while (randomStreamId == 0);
		
		// Lock 0 puts the short side in the width (portrait); any other lock puts the long side
		// there.
		if (this.lockFlag == 0) {
			finalStreamWidth = veryMinSide;
		} else {
			finalStreamWidth = veryMaxSide;
		}
		
		if (this.lockFlag == 0) {
			finalStreamHeight = veryMaxSide;
		} else {
			finalStreamHeight = veryMinSide;
		}
		
		OrientationHelper result = null;
		// do/while(false) lets each early case break straight to the return with result already
		// set.
		do {
			// Without a display the record carries an empty region instead of failing.
			if (realDisplay == null) {
				result = OrientationHelper.emptyRegion();
				break;
			}
			
			ScreenRegion region = null;
			ScreenRegion cached = OrientationHelper.lastRegion;
			Insets influence = Insets.NONE;
			
			try {
				Point sizeOfScreen = new Point();
				int rotation;
				
				realDisplay.getRealSize(sizeOfScreen);
				rotation = realDisplay.getRotation();
				
				// API 29 and up build the region from the cutout's safe insets and bounding rects;
				// with no cutout both are empty.
				if (Build.VERSION.SDK_INT >= 29) {
					DisplayCutout cutout = realDisplay.getCutout();
					List<Rect> bounds = null;
					if (cutout == null) {
						bounds = Collections.emptyList();
						influence = Insets.NONE;
					} else {
						influence = Insets.of(
							cutout.getSafeInsetLeft(),
							cutout.getSafeInsetTop(),
							cutout.getSafeInsetRight(),
							cutout.getSafeInsetBottom());
						bounds = cutout.getBoundingRects();
					}
					region = OrientationHelper.createRegion(sizeOfScreen, rotation, influence, bounds);
				} else {
					if (Build.VERSION.SDK_INT == 28) {
						// On API 28 a cached region is reused only if its size and rotation match
						// the display now; otherwise the region is empty.
						if (cached == null || cached.width != sizeOfScreen.x || cached.height != sizeOfScreen.y || cached.rotation != rotation) {
							result = OrientationHelper.emptyRegion();
							break;
						}
						region = cached;
					} else {
						// Below API 28 the region has no insets and no cutout rects.
						region = OrientationHelper.createRegion(sizeOfScreen, rotation, influence, Collections.emptyList());
					}
				}
				
				int stdWidth = sizeOfScreen.x;
				int stdHeight = sizeOfScreen.y;
				// An odd rotation (90 or 270 degrees) swaps the real size back to the natural
				// orientation, so stdWidth <= stdHeight marks a naturally portrait display.
				if ((rotation & 1) != 0) {
					stdWidth = sizeOfScreen.y;
					stdHeight = sizeOfScreen.x;
				}
				
				Resources baseRes = context.getResources();
				// getIdentifier returns 0 when the resource is absent, and the flag then defaults
				// to false.
				int resId = baseRes.getIdentifier(
					StringDecoder.decode(new byte[] {  }, ""),
					StringDecoder.decode(new byte[] {  }, ""),
					StringDecoder.decode(new byte[] {  }, "")
				);
				
				boolean isCutoutSupported;
				if (resId != 0) {
					isCutoutSupported = baseRes.getBoolean(resId);
				} else {
					isCutoutSupported = false;
				}
				
				// The target is 0 when the lock already matches the natural orientation; otherwise
				// it is 1 or 3, with the boolean resource choosing which.
				targetRotation = 0;
				if (stdWidth <= stdHeight) {
					if (this.lockFlag != 0) {
						if (isCutoutSupported) {
							targetRotation = 3;
						} else {
							targetRotation = 1;
						}
					} else {
						targetRotation = 0;
					}
				} else {
					if (this.lockFlag != 1) {
						if (isCutoutSupported) {
							targetRotation = 1;
						} else {
							targetRotation = 3;
						}
					} else {
						targetRotation = 0;
					}
				}
				
				// Adding 4 before % keeps the value non-negative: target 1 at rotation 3 gives (1
				// - 3 + 4) % 4 = 2, where plain -2 % 4 in Java would stay -2.
				int calculatedRotation = (targetRotation - rotation + 4) % 4;
				// The region is rotated by that difference and then built against the final stream
				// width and height.
				result = OrientationHelper.build(OrientationHelper.rotate(region, calculatedRotation), finalStreamWidth, finalStreamHeight);
				
			} catch (RuntimeException ex) {
				// Any runtime failure while reading the display becomes an empty region instead of
				// aborting the record.
				Log.w(StringDecoder.decode(new byte[] {  }, ""), StringDecoder.decode(new byte[] {  }, ""), ex);
				result = OrientationHelper.emptyRegion();
			}
		} while (false);
		
		// The record holds the caller's tier, not effectiveTier, next to the derived streamMode.
		return new StatusRecord(finalStreamWidth, finalStreamHeight, streamDpi, finalRefreshRate, this.lockFlag, randomStreamId, tier, streamMode, result);
	}
}
