/*
 * Single callback object serving several unrelated interfaces: each interface method casts target
 * to the one type it serves, and only applyResults also reads kind to choose among four targets. A
 * mismatch between the method called, kind and target's real type surfaces as a
 * ClassCastException. fetchText does a bounded, redirect-checked HTTPS text download for a
 * UrlSource target, and run builds diagnostics for a DiagnosticsPage target.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.internal.CheckableImageButton;
import com.dalbelix.app.DisplayActivity;
import com.dalbelix.app.MainActivity;
import com.dalbelix.app.update.UpdateUi;
import com.dalbelix.app.x86_64.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public final class DispatchTask implements ProgressCallback, DescriptionRefresher, ManagerListener, OnApplyWindowInsetsListener, TextFetcher, ResultProvider {

	public final byte kind;
	public final Object target;

	public DispatchTask(Object target, byte kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
		DisplayActivity displayActivity = (DisplayActivity) this.target;
		// The orientation helper sees the insets before the activity's cutout field and layout
		// size are updated.
		OrientationHelper.updateForDisplay(view.getDisplay(), insets);
		displayActivity.systemInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
		// Runs after systemInsets is assigned, so it is called with the new cutout values already
		// stored; the same insets object is then returned.
		displayActivity.updateLayoutSize();
		return insets;
	}

	@Override
	public void onListChanged(ArrayList storage) {

		FrameRateSection frameRateSection = (FrameRateSection) this.target;
		// An empty list, or a change arriving while the section is restoring state, leaves the
		// frame-rate fields untouched.
		if (!storage.isEmpty() && !frameRateSection.restoringState) {
			frameRateSection.frameRateEnabled = true;
			frameRateSection.adjustedFrameRate = 0;
			frameRateSection.updateHints();
		}
	}

	@Override
	public void refreshContentDescription() {
		CheckableImageButton iconView = ((TextInputStartLayout) this.target).startIconView;
		// Re-applies the icon's current description through the helper rather than changing its
		// text.
		FeatureFlags.setContentDescription(iconView, iconView.getContentDescription());
	}

	@Override
	public void applyResults(Object o) {
		byte b = this.kind;
		Object o1 = this.target;

		// Kinds 2, 4 and 7 are handled explicitly; any other kind, including 0 or 1, falls to the
		// UpdateUi branch.
		switch (b) {
			case 2: {
				FormState form = (FormState) o1;
				form.checkResults = (List) o;
				form.updateViews();
				return;
			}
			case 4: {
				// The result object is ignored here; the page refreshes itself.
				VmListPage page = (VmListPage) o1;
				page.refresh();
				return;
			}
			case 7: {
				SettingsPanel panel = (SettingsPanel) o1;
				List<CheckItem> checks = (List) o;
				View root = (View) panel.rootView;
				// A null or empty result leaves all three text views as they were.
				if (checks != null && !checks.isEmpty()) {
					int count = 0;
					for (CheckItem check : checks) {
						CheckState state = check.state;
						// Only ACTION and OFF count as needing attention; for three checks with
						// one OFF and one ACTION, count is 2 and the plural string is chosen for
						// quantity 2.
						if (state == CheckState.ACTION || state == CheckState.OFF) {
							count++;
						}
					}
					((TextView) root.findViewById(R.id.health_title)).setText(count == 0 ? R.string.settings_health_ready : R.string.settings_health_attention);
					((TextView) root.findViewById(R.id.health_summary)).setText(
						count == 0 ? ((MainActivity) panel.activity).getString(R.string.settings_health_ready_summary) : AppResources.getLocalizedQuantityString(R.plurals.environment_actions, count)
					);
					((TextView) root.findViewById(R.id.environment_settings).findViewById(R.id.setting_summary)).setText(count == 0 ? R.string.environment_ready : R.string.environment_needs_attention);
				}
				return;
			}
			default: {
				// As with kind 4, the result object is not read.
				UpdateUi updateUi = (UpdateUi) o1;
				updateUi.updateDialogState();
				return;
			}
		}
	}

	public String fetchText() throws IOException {
		try {
			final UrlSource source = (UrlSource) this.target;
			URL url = new URL(source.self);
			// At most four requests are made, the first plus up to three redirect hops.
			for (int retryCount = 0; retryCount <= 3; retryCount++) {

				// The protocol is checked on every hop, so a redirect cannot switch schemes
				// unnoticed; a mismatch reports the error and returns null.
				if (!StringDecoder.decode(new byte[] {}, "").equalsIgnoreCase(url.getProtocol())) {

					ErrorReporter.report(StringDecoder.decode(new byte[] {}, ""));
					return null;

				}

				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				try {
					// Redirects are turned off so the loop handles each Location itself.
					connection.setInstanceFollowRedirects(false);
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(10000);
					connection.setUseCaches(false);
					// The source's url field is sent as the value of this request header.
					connection.setRequestProperty(StringDecoder.decode(new byte[] {}, ""), source.url);

					connection.setRequestProperty(StringDecoder.decode(new byte[] {}, ""), StringDecoder.decode(new byte[] {}, ""));
					connection.setRequestProperty(StringDecoder.decode(new byte[] {}, ""), StringDecoder.decode(new byte[] {}, "")
					);
					connection.setRequestProperty(StringDecoder.decode(new byte[] {}, ""), StringDecoder.decode(new byte[] {}, "")
					);
					int responseCode = connection.getResponseCode();
					if (responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307 || responseCode == 308) {
						String location = connection.getHeaderField(StringDecoder.decode(new byte[] {}, ""));
						// A redirect on the fourth request (retryCount 3) throws instead of making
						// a fifth.
						if (location == null || location.trim().isEmpty() || retryCount == 3) {
							throw new IOException(StringDecoder.decode(new byte[] {}, ""));
						}

						// Follow the redirect manually so that each hop is checked again
						url = new URL(url, location);
						// The finally block still disconnects this hop's connection before the
						// next request.
						continue;
					}
					if (responseCode != 200) {
						throw new IOException(StringDecoder.decode(new byte[] {}, "") + responseCode);
					}
					// Only a declared length is checked here; an unknown length (-1) passes and is
					// capped by the read loop.
					if (connection.getContentLengthLong() > 16384L) {
						throw new IOException(StringDecoder.decode(new byte[] {}, ""));
					}

					try (InputStream inputStream = connection.getInputStream();
						 ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
						byte[] buffer = new byte[2048];
						while (true) {
							int read = inputStream.read(buffer);
							if (read == -1) {
								break;
							}
							// Body is limited to 16 KiB
							if (read > 16384 - stream.size()) {
								throw new IOException(StringDecoder.decode(new byte[] {}, ""));
							}
							stream.write(buffer, 0, read);
						}
						// REPORT makes malformed or unmappable bytes throw a
						// CharacterCodingException, an IOException, instead of inserting
						// replacement characters.
						CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
						CodingErrorAction action = CodingErrorAction.REPORT;
						return decoder.onMalformedInput(action).onUnmappableCharacter(action)
							.decode(ByteBuffer.wrap(stream.toByteArray())).toString();
					}
				} finally {
					connection.disconnect();
				}
			}

			ErrorReporter.report(StringDecoder.decode(new byte[] {}, ""));
			return null;
		} catch (Throwable throwable) {
			// Any throwable, checked or not, leaves the method unchanged and unwrapped.
			throw rethrow(throwable);
		}
	}

	@Override
	public Object run() {
		DiagnosticsPage page = (DiagnosticsPage) this.target;
		// Diagnostics are built from the application context and the page's VM name, and returned
		// as the task's result.
		return AppInstaller.buildDiagnostics(page.activity.getApplicationContext(), page.vmName);
	}

	/**
	 * The cast to T is erased, so the original throwable is thrown as is; returning
	 * RuntimeException lets callers write throw so the compiler treats the path as ending.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
