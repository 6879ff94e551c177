/*
 * Shows the settings screen from R.xml.settings and binds it to the wallpaper's own shared
 * preferences file.
 */
package briveno.rainbowdashwallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// The wallpaper's settings screen, named in res/xml/wallpaper.xml; the engine listens to the same preferences
public class RainbowDashWallpaperSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource, so the preferences load from and save to
		// that file.
		getPreferenceManager().setSharedPreferencesName(RainbowDashWallpaper.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
