/*
 * Fields initialise in order, creating the service and then its engine before the constructor puts
 * in a test holder. The holder is written into the engine's private mSurfaceHolder by reflection,
 * so the engine's own getSurfaceHolder returns it. Each lock takes a canvas from the supplier, and
 * each post records it as frame and counts it. start must follow construction. run only advances
 * the main looper clock, running whatever the engine posted for that span.
 */
package briveno.rainbowdashwallpaper;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

// Does the system's part for the live wallpaper under Robolectric: starts the service, takes the
// engine from onCreateEngine(), attaches a surface whose canvases come from the given supplier,
// and drives the engine through its life.
public class WallpaperHost {

	public final RainbowDashWallpaper service = Robolectric.setupService(RainbowDashWallpaper.class);
	public final RainbowDashWallpaper.MyLittleEngine engine = (RainbowDashWallpaper.MyLittleEngine)service.onCreateEngine();
	public final SurfaceHolder holder;
	// The canvas of the last frame that was posted, and how many were
	public Canvas frame;
	public int frames;

	public WallpaperHost(final Supplier<Canvas> canvases) throws ReflectiveOperationException {
		holder = new BaseSurfaceHolder() {
			@Override public void onUpdateSurface() { }
			@Override public void onRelayoutContainer() { }
			@Override public boolean onAllowLockCanvas() { return true; }
			@Override public boolean isCreating() { return false; }
			@Override public void setKeepScreenOn(boolean screenOn) { }
			// Canvas::new gives a fresh canvas for each frame, while a supplier wrapping one
			// bitmap makes every frame draw into it.
			@Override public Canvas lockCanvas() { return canvases.get(); }
			@Override public void unlockCanvasAndPost(Canvas canvas) { frame = canvas; frames++; }
		};
		Field surfaceHolder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
		surfaceHolder.setAccessible(true);
		surfaceHolder.set(engine, holder);
	}

	public void start(int width, int height) {
		// Create, size, then show, so the engine knows the surface size before it starts drawing.
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
	}

	// Runs the posted frames, 40 ms each
	public void run(long millis) {
		// Every task due within millis runs, so 1000 ms covers about 25 frames.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}
}
