/*
 * Drives the wallpaper engine end to end. Each test writes preferences, then starts a
 * WallpaperHost on a 480x800 surface and advances the main looper in 40 ms steps. It then parses
 * the draw calls of the last posted canvas to check clouds, smashes, sky, scenery, sleep and
 * lifecycle. Helpers turn the shadow canvas description into sprite corners, run until a frame
 * predicate holds, and find the next smash or sleep. Tests that start more than once hide the old
 * engine first, and the default time zone that some tests replace is restored after each test.
 */
package briveno.rainbowdashwallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Drives the wallpaper as the system does and reads what each frame drew. Clouds, sleeping clouds
// and the sleeping sprite are 96x64, Dash's flying frames 96x48 (the placeholder art).
@RunWith(RobolectricTestRunner.class)
public class RainbowDashWallpaperTest {

	/**
	 * Each bitmap draw in the shadow canvas description yields the drawable name and its top-left
	 * x and y. These go negative for sprites left of or above the surface.
	 */
	private static final Pattern DRAWN = Pattern.compile("drawable/(\\w+) at \\((-?\\d+),(-?\\d+)\\)");
	/**
	 * Matches the sleeping sprite drawn from a source rectangle whose left and top are 0.
	 */
	private static final Pattern ASLEEP = Pattern.compile("drawable/sleeping at [^\\n]*Rect\\(0, 0 -");
	/**
	 * at() needs a full match, so this picks cloud00 to cloud09 and leaves out background_cloud01,
	 * smashed_cloud and sleeping_cloud.
	 */
	private static final String CLOUDS = "cloud0\\d";

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(RainbowDashWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	private WallpaperHost host;

	@After
	public void restoreTimeZone() {
		// clockAtHalfPast replaces the JVM default zone; null returns to the system default, so
		// later tests see the real clock.
		TimeZone.setDefault(null);
	}

	@Test
	public void drawsDaySkySunDriftingCloudsAndHoveringDash() throws Exception {
		start();
		String frame = drawn();
		assertTrue(frame.contains("drawable/day_grad"));
		assertEquals(1, at("sun").size());
		assertEquals(0, at("moon").size());
		// The hover sprite is 96x48, so a centre of (180, 180) puts its corner at (132, 156).
		assertArrayEquals(new int[] {180 - 48, 180 - 24}, at("hover").get(0));
		// A new set starts beyond the edges
		assertTrue(at(CLOUDS).size() >= 8);
		// Each cloud lies wholly left of x = 0 or starts at or past the right edge, 480.
		for (int[] cloud : at(CLOUDS)) assertTrue(cloud[0] + 96 <= 0 || cloud[0] >= 480);
		int[] horizon1 = at("background_cloud01").get(0), horizon2 = at("background_cloud02").get(0);
		host.run(1000);
		// The two horizon clouds drift 25 px a second in opposite directions.
		assertEquals(horizon1[0] + 25, at("background_cloud01").get(0)[0]);
		assertEquals(horizon2[0] - 25, at("background_cloud02").get(0)[0]);
		host.run(6000);
		assertFalse(at(CLOUDS).isEmpty());
		// After six more seconds every cloud's centre, left + 48, lies on the surface.
		for (int[] cloud : at(CLOUDS)) assertTrue(cloud[0] + 48 >= 0 && cloud[0] + 48 < 480);
	}

	@Test
	public void dashSmashesCloudsFromAboveAndBelowThenANewSetSlidesIn() throws Exception {
		set("num_clouds", "1-2");
		start();
		boolean above = false, below = false;
		// Capped at 40 sets, so a run that never approaches from one side fails instead of looping
		// on.
		for (int sets = 0; sets < 40 && !(above && below); sets++) {
			int[] hit = runToNextSmash();
			// The smash sprite's top is Dash's centre less 24 and the cloud's top its centre less 32
			boolean fromAbove = hit[3] - hit[1] < 8;
			// From above the smash sprite is cloud_smash01; from below it is cloud_smash02.
			assertEquals(fromAbove ? 1 : 2, hit[4]);
			above |= fromAbove;
			below |= !fromAbove;
			assertTrue(runUntil(1000, d -> d.contains("drawable/smashed_cloud at")));
			// The smashed cloud shows first, then the set empties before the next set is sent in.
			assertTrue(runUntil(1000, d -> at(CLOUDS).isEmpty()));
		}
		assertTrue(above && below);
	}

	@Test
	public void targetModesPickNearestFarthestRandomOrWaitForATouch() throws Exception {
		for (String mode : new String[] {"n", "f", "r", "t"}) {
			set("target_mode", mode);
			set("num_clouds", "5-6");
			start();
			// "_sheet" appears only while Dash is dashing; in "t" mode nothing should start within
			// 8 s without a touch.
			boolean dashed = runUntil(8000, d -> d.contains("_sheet"));
			assertEquals(mode, !mode.equals("t"), dashed);
			if (mode.equals("n") || mode.equals("f")) {
				// She hovers at (180, 180) until the set is in place
				int[] expected = nearest(at(CLOUDS), 180 - 48, 180 - 32, mode.equals("f"));
				assertHit(expected, runToNextSmash());
			} else if (mode.equals("r")) {
				for (int i = 0; i < 5; i++) runToNextSmash();
				// Five smashes clear a five-cloud set, so a fresh set must appear beyond the
				// edges.
				assertTrue(runUntil(10000, d -> at(CLOUDS).stream().anyMatch(c -> c[0] + 96 <= 0 || c[0] >= 480)));
			}
			// Hiding this engine stops its frames before the next start builds a new host on the
			// same looper.
			host.engine.onVisibilityChanged(false);
		}
	}

	@Test
	public void releaseOnACloudSendsDashToItAlsoMidDash() throws Exception {
		set("target_mode", "t");
		set("num_clouds", "3-4");
		start();
		// Seven seconds lets the set slide fully in, so the corners read next are where the clouds
		// stay.
		host.run(7000);
		List<int[]> clouds = at(CLOUDS);
		assertEquals(3, clouds.size());
		touch(clouds.get(1), clouds);
		assertHit(clouds.get(1), runToNextSmash());
		// A release on the cloud she is smashing sends her nowhere once it is gone
		touch(clouds.get(1), clouds);
		assertFalse(runUntil(4000, d -> d.contains("_sheet")));

		// "Touch, else nearest": she sets off for the nearest cloud and turns to the farthest when it is touched
		host.engine.onVisibilityChanged(false);
		set("target_mode", "tn");
		start();
		assertTrue(runUntil(8000, d -> d.contains("_sheet")));
		clouds = at(CLOUDS);
		// Measured after she has set off, from the same hover point that nearest mode uses.
		int[] farthest = nearest(clouds, 180 - 48, 180 - 32, true);
		touch(farthest, clouds);
		assertHit(farthest, runToNextSmash());
	}

	@Test
	public void setsHoldMinToMaxLessOneCloudsAndThirteenAtMost() throws Exception {
		set("num_clouds", "3-4");
		start();
		assertEquals(3, at(CLOUDS).size());
		host.engine.onVisibilityChanged(false);
		set("num_clouds", "13-30");
		start();
		// Any larger range is held to thirteen, so "13-30" gives 13, not 29.
		assertEquals(13, at(CLOUDS).size());
	}

	@Test
	public void skyColourSetsTheSkyAndSunOrMoon() throws Exception {
		start();
		String[] skies = {"dawn", "day", "dusk", "night"};
		for (String sky : skies) {
			set("sky_color", sky);
			String frame = drawn();
			// A fixed sky draws only its own gradient and no other.
			for (String other : skies) assertEquals(sky + " " + other, sky.equals(other), frame.contains("drawable/" + other + "_grad"));
			// The trailing space matches the sun or moon drawable exactly, not longer names that
			// start with it.
			assertEquals(sky.equals("day"), frame.contains("drawable/sun "));
			assertEquals(sky.equals("night"), frame.contains("drawable/moon "));
		}
	}

	@Test
	public void realTimeFollowsTheClockBlendsTheNextSkyAndMovesSunAndMoon() throws Exception {
		set("use_real_time", true);
		// SkyCanvas records which sky is laid over the base sky and at what alpha.
		host = new WallpaperHost(SkyCanvas::new);
		host.start(480, 800);
		// hour, sky, next sky, blended, body shown, its motion: r rises from the left, s sets to the right
		Object[][] hours = {
				{12, "day", "dusk", false, "sun", ' '}, {18, "day", "dusk", true, "sun", 's'},
				{20, "dusk", "night", false, null, ' '}, {22, "night", "dawn", false, "moon", 'r'},
				{4, "night", "dawn", true, "moon", 's'}, {6, "dawn", "day", false, null, ' '},
				{8, "day", "dusk", false, "sun", 'r'}};
		for (Object[] hour : hours) {
			// Each row is checked at half past its hour, so 18 means 18:30.
			clockAtHalfPast((Integer)hour[0]);
			set("use_real_time", false);
			set("use_real_time", true);
			List<Integer> bodyX = new ArrayList<>();
			// Samples the body's x each 40 ms frame over seven seconds to see which way it moves.
			for (int t = 0; t < 7000; t += 40) {
				host.run(40);
				if (hour[4] != null) bodyX.add(at((String)hour[4]).get(0)[0]);
			}
			String frame = drawn(), name = "hour " + hour[0];
			SkyCanvas sky = (SkyCanvas)host.frame;
			// The current sky is drawn before the next one, and so lies under it.
			assertTrue(name, frame.indexOf(hour[1] + "_grad") < frame.indexOf(hour[2] + "_grad"));
			assertTrue(name, sky.blended.contains(hour[2] + "_grad"));
			// Alpha 127 is about half of 255 and is reached at 18:30 and 4:30; the other half
			// hours draw the next sky at alpha 0.
			assertEquals(name, (Boolean)hour[3] ? 127 : 0, sky.blend);
			assertEquals(name, "sun".equals(hour[4]), frame.contains("drawable/sun "));
			assertEquals(name, "moon".equals(hour[4]), frame.contains("drawable/moon "));
			// Rising means that at some sample the body was still left of x = 0.
			if (hour[5].equals('r')) assertTrue(name, bodyX.stream().anyMatch(x -> x < 0));
			// Setting means the body ended further right than it began.
			if (hour[5].equals('s')) assertTrue(name, bodyX.get(bodyX.size() - 1) > bodyX.get(0));
		}
	}

	@Test
	public void backgroundPlacesItsScenery() throws Exception {
		start();
		Resources res = app.getResources();
		// value, drawable, right-aligned (else centred); all stand on the bottom edge
		Object[][] sceneries = {
				{"canterlot01", "canterlot01", true}, {"canterlot02", "canterlot_close", true},
				{"cloudsdale", "cloudsdale", false}, {"dashsplace", "dashs_place", false},
				{"library", "twilights_place", false}, {"sweetappleacres", "appleacers", true}};
		for (Object[] scenery : sceneries) {
			set("background", (String)scenery[0]);
			// The decoded art's size gives where the engine must place it.
			Bitmap art = BitmapFactory.decodeResource(res, res.getIdentifier((String)scenery[1], "drawable", app.getPackageName()));
			int[] corner = at((String)scenery[1]).get(0);
			assertEquals(800, corner[1] + art.getHeight());
			// For scenery 200 px wide, right-aligned puts the corner at 280 and centred puts it at
			// 140; odd spare widths round down.
			assertEquals((Boolean)scenery[2] ? 480 - art.getWidth() : (480 - art.getWidth()) / 2, corner[0]);
		}
		set("background", "none");
		// "none" draws no scenery at all.
		for (Object[] scenery : sceneries) assertTrue(at((String)scenery[1]).isEmpty());
	}

	@Test
	public void sleepsAfterItsClearsUntilItsTimeHasPassedHiddenOrNot() throws Exception {
		// With one cloud a set, sleep_time "5" shows as five smashes before she heads for the
		// sleeping cloud.
		assertEquals(5, startAndSleep("5", "5"));
		// Time keeps counting while hidden: after four of the five minutes she still sleeps, and
		// one more minute wakes her.
		hideFor(4 * 60_000);
		assertTrue(asleep(drawn()));
		hideFor(60_000);
		assertTrue(runUntil(5000, this::awake));
	}

	@Test
	public void sleepLastsRandomFiveToSixtyMinutesOrForever() throws Exception {
		assertEquals(1, startAndSleep("1", "r"));
		hideFor(4 * 60_000);
		assertTrue(asleep(drawn()));
		// Sixty minutes in all passes the longest random sleep.
		hideFor(56 * 60_000);
		assertTrue(runUntil(5000, this::awake));

		set("sleep_dur", "f");
		assertEquals(1, smashesUntilAsleep());
		hideFor(3 * 60 * 60_000);
		assertTrue(asleep(drawn()));
	}

	@Test
	public void sleepsAtNightAfterAClearAndWakesWhenNightEnds() throws Exception {
		set("num_clouds", "1-2");
		set("sleep_at_night", true);
		start();
		set("sky_color", "night");
		// At night a single clear is enough for her to head off to sleep.
		assertEquals(1, smashesUntilAsleep());
		host.run(1000);
		assertTrue(asleep(drawn()));
		set("sky_color", "day");
		// A day sky ends the night and wakes her.
		assertTrue(runUntil(5000, this::awake));
	}

	@Test
	public void shakeWakesHer() throws Exception {
		SensorManager sensors = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Shadows.shadowOf(sensors).addSensor(accelerometer);
		set("wake_on_shake", true);
		startAndSleep("1", "f");
		// The first two readings barely move from rest and must leave her asleep; the third jumps
		// about 30 on x and y and must wake her.
		float[][] readings = {{0, 0, 9.8f}, {1, 0, 9.8f}, {31, 30, 9.8f}};
		for (float[] reading : readings) {
			assertTrue(asleep(drawn()));
			Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
			// Gives the engine 120 ms, three frames, to react before the next check.
			host.run(120);
		}
		assertTrue(runUntil(5000, this::awake));
	}

	@Test
	public void releaseOnTheSleepingSpriteWakesHer() throws Exception {
		set("wake_on_touch", true);
		startAndSleep("1", "f");
		int[] sprite = at("sleeping").get(0);
		// A point 5 px above and to the left of the sprite misses it.
		release(sprite[0] - 5, sprite[1] - 5);
		host.run(1000);
		assertTrue(asleep(drawn()));
		// (48, 32) past the corner is the middle of the 96x64 sprite.
		release(sprite[0] + 48, sprite[1] + 32);
		assertTrue(runUntil(5000, this::awake));
	}

	@Test
	public void rotationClearsTheCloudsCentresDashAndRefillsInsideTheNewSize() throws Exception {
		start();
		host.run(7000);
		Configuration landscape = new Configuration(host.service.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The service learns of the landscape configuration first, then the engine gets the
		// swapped 800x480 size.
		host.service.onConfigurationChanged(landscape);
		host.engine.onSurfaceChanged(host.holder, PixelFormat.RGBA_8888, 800, 480);
		// Dash is centred again at (400, 240), less half the 96x48 hover sprite.
		assertArrayEquals(new int[] {400 - 48, 240 - 24}, at("hover").get(0));
		assertFalse(at(CLOUDS).isEmpty());
		for (int[] cloud : at(CLOUDS)) assertTrue(cloud[0] + 96 <= 0 || cloud[0] >= 800);
		host.run(6000);
		assertFalse(at(CLOUDS).isEmpty());
		// The refilled clouds' centres fit inside the new width and above the new bottom edge,
		// 480.
		for (int[] cloud : at(CLOUDS)) assertTrue(cloud[0] + 48 >= 0 && cloud[0] + 48 < 800 && cloud[1] + 32 < 480);
	}

	@Test
	public void hiddenStopsFramesAndSensorVisibleResumesThem() throws Exception {
		SensorManager sensors = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		set("wake_on_shake", true);
		start();
		// The engine itself is the accelerometer listener while wake_on_shake is on and it is
		// visible.
		assertTrue(Shadows.shadowOf(sensors).hasListener(host.engine));
		host.engine.onVisibilityChanged(false);
		int frames = host.frames;
		host.run(2000);
		// No frame is posted while the engine is hidden.
		assertEquals(frames, host.frames);
		assertFalse(Shadows.shadowOf(sensors).hasListener(host.engine));
		host.engine.onVisibilityChanged(true);
		host.run(2000);
		// The count is one more than the 50 frames that 2000 ms at 40 ms each would give.
		assertEquals(frames + 51, host.frames);
		assertTrue(Shadows.shadowOf(sensors).hasListener(host.engine));
		host.engine.onSurfaceDestroyed(host.holder);
		// After destruction, neither frames nor the sensor listener come back.
		host.engine.onDestroy();
		frames = host.frames;
		host.run(2000);
		assertEquals(frames, host.frames);
		assertFalse(Shadows.shadowOf(sensors).hasListener(host.engine));
	}

	// Notes the sky drawn over the active one and its alpha
	private static class SkyCanvas extends Canvas {
		/**
		 * Description of the last full-width bitmap drawn with a paint; it stays empty until one
		 * is drawn.
		 */
		String blended = "";
		/**
		 * Alpha of that paint, or -1 until one is seen.
		 */
		int blend = -1;

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			// Only 480 px wide bitmaps drawn with a paint count, and a later such draw overwrites
			// an earlier one.
			if (paint != null && bitmap.getWidth() == 480) {
				blended = Shadows.shadowOf(bitmap).getDescription();
				blend = paint.getAlpha();
			}
			super.drawBitmap(bitmap, left, top, paint);
		}
	}

	private void set(String key, Object value) {
		// commit writes at once, so the engine sees the value before the next step.
		if (value instanceof Boolean) prefs.edit().putBoolean(key, (Boolean)value).commit();
		else prefs.edit().putString(key, (String)value).commit();
	}

	private void start() throws ReflectiveOperationException {
		host = new WallpaperHost(Canvas::new);
		host.start(480, 800);
		// One 40 ms step, so a first frame exists for drawn() and at().
		host.run(40);
	}

	// Starts with one cloud a set and the given sleep settings; returns the smashes before she sleeps
	private int startAndSleep(String sleepTime, String sleepDuration) throws ReflectiveOperationException {
		set("num_clouds", "1-2");
		set("sleep_time", sleepTime);
		set("sleep_dur", sleepDuration);
		start();
		return smashesUntilAsleep();
	}

	private String drawn() {
		// With a fresh Canvas for each lock, the description covers only the last posted frame.
		return Shadows.shadowOf(host.frame).getDescription();
	}

	// Top-left corners where the last frame drew the drawables whose names match
	private List<int[]> at(String name) {
		List<int[]> corners = new ArrayList<>();
		Matcher m = DRAWN.matcher(drawn());
		while (m.find()) {
			if (m.group(1).matches(name)) corners.add(new int[] {Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))});
		}
		return corners;
	}

	private boolean runUntil(long millis, Predicate<String> done) {
		for (long t = 0; t < millis; t += 40) {
			host.run(40);
			// Checks after each 40 ms step and stops at the first frame that passes; false means
			// the time ran out.
			if (done.test(drawn())) return true;
		}
		return false;
	}

	// Runs to the frame where Dash hits a cloud: {nearest cloud's left, top, smash sprite's left, top, smash 1 or 2}
	private int[] runToNextSmash() {
		// If a smash is already showing, this waits for it to end, so the same hit is not returned
		// twice.
		if (drawn().contains("cloud_smash")) assertTrue(runUntil(30000, d -> !d.contains("cloud_smash")));
		assertTrue(runUntil(30000, d -> d.contains("cloud_smash")));
		int[] smash = at("cloud_smash0\\d").get(0);
		// A cloud centred on Dash has the smash sprite's left and a top 8 px above the sprite's,
		// since the tops sit 24 and 32 above the centres. The cloud nearest that point is taken as
		// the one hit.
		int[] cloud = nearest(at(CLOUDS), smash[0], smash[1] - 8, false);
		int[] hit = {cloud[0], cloud[1], smash[0], smash[1], drawn().contains("cloud_smash01") ? 1 : 2};
		assertHit(cloud, hit);
		return hit;
	}

	// The hit cloud's centre lies within 5 px of Dash's, whose sprite is 16 px less tall
	private static void assertHit(int[] cloud, int[] hit) {
		assertTrue(Math.hypot(cloud[0] - hit[2], cloud[1] - hit[3] + 8) < 6);
	}

	// Counts the smashes until Dash heads for the sleeping cloud, then lets her fall asleep on it
	private int smashesUntilAsleep() {
		// One-element arrays let the lambda keep a count and the last frame's state between calls.
		int[] smashes = {0};
		boolean[] smashing = {false};
		assertTrue(runUntil(300_000, d -> {
			// Counts a smash only on the frame where cloud_smash first shows, so a smash lasting
			// several frames counts once.
			if (d.contains("cloud_smash") && !smashing[0]) smashes[0]++;
			smashing[0] = d.contains("cloud_smash");
			// Seeing the sleeping cloud ends the count; she then has up to 20 s to land and sleep.
			return d.contains("sleeping_cloud");
		}));
		assertTrue(runUntil(20000, this::asleep));
		return smashes[0];
	}

	private boolean asleep(String frame) {
		// asleep and awake are not opposites: a frame may match neither, for example while she is
		// on her way to the sleeping cloud.
		return ASLEEP.matcher(frame).find() && !frame.contains("drawable/hover");
	}

	private boolean awake(String frame) {
		return !frame.contains("drawable/sleeping at") && frame.contains("drawable/hover");
	}

	private void hideFor(long millis) {
		// While hidden the engine posts no frames, but the looper clock still moves on by millis.
		host.engine.onVisibilityChanged(false);
		host.run(millis);
		host.engine.onVisibilityChanged(true);
		// One second of visible frames, so the next drawn() shows the state after the gap.
		host.run(1000);
	}

	private static int[] nearest(List<int[]> corners, double x, double y, boolean farthest) {
		int[] best = null;
		for (int[] c : corners) {
			// Flipping the comparison with farthest means ties keep the earlier corner when
			// seeking the nearest and take the later one when seeking the farthest; an empty list
			// gives null.
			if (best == null || (Math.hypot(c[0] - x, c[1] - y) < Math.hypot(best[0] - x, best[1] - y)) != farthest) best = c;
		}
		return best;
	}

	// Releases a touch on a point of the cloud that no other cloud covers
	private void touch(int[] cloud, List<int[]> clouds) {
		// Steps 3 px at a time through the cloud's inside, leaving out its borders, and releases
		// at the first point no other cloud covers.
		for (int y = cloud[1] + 1; y < cloud[1] + 64; y += 3) {
			for (int x = cloud[0] + 1; x < cloud[0] + 96; x += 3) {
				final int px = x, py = y;
				// Other clouds are told apart by identity, so the cloud passed in must be an
				// element of clouds.
				if (clouds.stream().noneMatch(o -> o != cloud && px > o[0] && px < o[0] + 96 && py > o[1] && py < o[1] + 64)) {
					release(x, y);
					return;
				}
			}
		}
		fail("the cloud is covered");
	}

	private void release(int x, int y) {
		// Sends only an ACTION_UP, with no down before it, at surface coordinates.
		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	// Puts the local clock at half past the hour
	private static void clockAtHalfPast(int hour) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Milliseconds since UTC midnight, to the second.
		long now = ((utc.get(Calendar.HOUR_OF_DAY) * 60L + utc.get(Calendar.MINUTE)) * 60 + utc.get(Calendar.SECOND)) * 1000;
		// For hour 4 at 10:00 UTC, 16,200,000 - 36,000,000 wraps round to 66,600,000.
		long offset = Math.floorMod((hour * 60L + 30) * 60_000 - now, 86_400_000L);
		// Offsets past 12 h become negative: 66,600,000 turns into -19,800,000, which is UTC-5:30,
		// so the local clock reads 4:30.
		TimeZone.setDefault(new SimpleTimeZone((int)(offset > 43_200_000 ? offset - 86_400_000 : offset), "test"));
	}
}
