/*
 * Checks that picking Night through the settings activity's list dialog writes "night" to the
 * wallpaper's shared preferences. It also checks that an engine already running in a WallpaperHost
 * then draws the moon. The engine starts before the activity, so only a reaction to the stored
 * change can change its frame.
 */
package briveno.rainbowdashwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RainbowDashWallpaperSettingsTest {

	@Test
	public void aSkyPickedOnTheScreenIsStoredAndDrawnAtOnce() throws Exception {
		WallpaperHost host = new WallpaperHost(Canvas::new);
		host.start(480, 800);
		// The default sky draws no moon, so the last check can pass only through the change.
		assertFalse(Shadows.shadowOf(host.frame).getDescription().contains("drawable/moon"));

		RainbowDashWallpaperSettings settings = Robolectric.setupActivity(RainbowDashWallpaperSettings.class);
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListPreference sky = (ListPreference)settings.findPreference("sky_color");
		// The user taps the sky colour, then "Night" in its list
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			// Clicking the root adapter row that holds the list preference opens its dialog.
			if (screen.getRootAdapter().getItem(i) == sky) screen.onItemClick(null, null, i, 0);
		}
		ShadowLooper.idleMainLooper();
		// Index 3 is taken as the Night entry; the idle before it lets the dialog appear.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
		ShadowLooper.idleMainLooper();

		assertEquals("night", RuntimeEnvironment.getApplication()
				.getSharedPreferences(RainbowDashWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE).getString("sky_color", null));
		// Only the looper was idled, with no time advanced, so the redraw came straight from the
		// stored change.
		assertTrue(Shadows.shadowOf(host.frame).getDescription().contains("drawable/moon"));
	}
}
