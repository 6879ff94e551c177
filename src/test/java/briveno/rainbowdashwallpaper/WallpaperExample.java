/*
 * Renders real pixels. In native graphics mode every lockCanvas wraps the same 480x800 bitmap, so
 * after each simulated second it holds the latest frame. Every third second the bitmap is saved as
 * a PNG, giving frame3 to frame12. The test asserts nothing; its output is meant to be looked at.
 */
package briveno.rainbowdashwallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

// Starts the wallpaper on a 480x800 surface and writes some of its frames to target/frames/.
// Run alone: mvn test -Dtest=WallpaperExample
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperExample {

	@Test
	public void start() throws Exception {
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		WallpaperHost host = new WallpaperHost(() -> new Canvas(screen));
		host.start(480, 800);
		File frames = new File("target/frames");
		// The folder is relative to the working directory; an existing one is fine, since mkdirs'
		// result is ignored.
		frames.mkdirs();
		for (int second = 1; second <= 12; second++) {
			host.run(1000);
			if (second % 3 == 0) {
				try (OutputStream out = new FileOutputStream(new File(frames, "frame" + second + ".png"))) {
					screen.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		}
	}
}
