/*
 * Runs a live wallpaper in which a flying sprite picks clouds, dashes into them and smashes them,
 * then refills the sky or flies to a separate cloud to sleep. Each engine drives a frame loop:
 * drawFrame locks the surface canvas, logic advances a state machine and all animation timers,
 * draw paints the layers back to front, and the same runnable is posted again 40 ms later while
 * the wallpaper is visible. Preference changes, touches and accelerometer events write into the
 * same engine fields between frames, for example setting a touched cloud as the next target or
 * forcing the wake-up state. The sky comes either from a fixed preference or from the hour of the
 * device clock. The inner Cloud class holds one cloud's centre position, its slide-in progress and
 * its fade-out after being smashed.
 */
package briveno.rainbowdashwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Calendar;
import java.util.Random;

public class RainbowDashWallpaper extends WallpaperService {

	/**
	 * Name of the preferences file that the engine constructor opens and listens to.
	 */
	public static final String	SHARED_PREFS_NAME	= "rainbowdashsettings";

	/**
	 * Set in onCreateEngine before any engine exists, then used by every engine to register and
	 * unregister itself for accelerometer events.
	 */
	private SensorManager sensorManager;
	private Sensor shakeSensor;
	/**
	 * onConfigurationChanged shifts the current value into oldOrientation, and onSurfaceChanged
	 * compares the two to detect a rotation and reset the scene.
	 */
	private int orientation, oldOrientation;

	@Override
	public Engine onCreateEngine() {
		// Must be assigned before the engine is constructed, because the constructor replays the
		// wake_on_shake preference, which may register the listener through sensorManager.
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		shakeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		return new MyLittleEngine();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeping the previous value lets onSurfaceChanged see that the orientation differs since
		// its last layout; onSurfaceChanged then copies orientation back into oldOrientation so
		// the reset happens once per rotation.
		oldOrientation = orientation;
		orientation = newConfig.orientation;
	}

	/**
	 * Registers itself both as a preference listener and as an accelerometer listener, so settings
	 * changes and shakes reach the same state the frame loop reads.
	 */
	public class MyLittleEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

		/**
		 * Schedules drawRunner on the thread that created the engine, so logic, draw and the
		 * listener callbacks all touch the shared fields from that thread's message loop.
		 */
		private final Handler						handler			= new Handler();
		private final Paint							paint			= new Paint();
		private final SharedPreferences				prefs;
		/**
		 * drawFrame posts this runnable again after each frame, so the loop keeps itself going
		 * until the callbacks are removed or visible is false.
		 */
		private final Runnable						drawRunner= new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};
		private final Random						rng				= new Random();

		// Constants
		public static final int						DAWN_START	= 5;
		/**
		 * Hour boundaries on the 24-hour clock read by setBackgroundOnTime; NIGHT_END is lower
		 * than NIGHT_START, so night wraps past midnight.
		 */
		public static final int						DAWN_END	= 8;
		public static final int						DAY_START	= 8;
		public static final int						DAY_END		= 19;
		public static final int						DUSK_START	= 19;
		public static final int						DUSK_END	= 22;
		public static final int						NIGHT_START	= 22;
		public static final int						NIGHT_END	= 5;
		/**
		 * Only compared for equality against the time field; there is no value 1.
		 */
		public static final int						TIME_DAWN	= 0;
		public static final int						TIME_DAY	= 2;
		public static final int						TIME_DUSK	= 3;
		public static final int						TIME_NIGHT	= 4;
		/**
		 * Index into the background array (0 to 3, matching TOTAL_BACKGROUNDS); BACKGROUND_NONE
		 * marks that no second sky is blended on top.
		 */
		public static final int						BACKGROUND_DAWN	= 0;
		public static final int						BACKGROUND_DAY	= 1;
		public static final int						BACKGROUND_DUSK	= 2;
		public static final int						BACKGROUND_NIGHT= 3;
		public static final int						BACKGROUND_NONE	= -1;
		/**
		 * Opaque ARGB colours that loadBackgrounds uses to fill the part of the screen below each
		 * gradient bitmap.
		 */
		public static final int						COLOR_DAWN	= 0xffa8a5d2;
		public static final int						COLOR_DAY	= 0xffb7eef2;
		public static final int						COLOR_DUSK	= 0xffeef1c2;
		public static final int						COLOR_NIGHT	= 0xff8536c7;
		public static final int						TOTAL_BACKGROUNDS	= 4;
		public static final int						MIN_STAR_SIZE	= 2;
		public static final int						MAX_STAR_SIZE	= 5;
		public static final int						MAX_STARS	= 512;
		/**
		 * Size of the clouds array; a new round caps totalClouds at one less than this, so at most
		 * 13 clouds are live at once.
		 */
		public static final int						MAX_CLOUDS	= 14;
		/**
		 * The smash animation is picked by where the hit happens; each count is the number of rows
		 * stacked vertically in that sprite sheet.
		 */
		public static final int						CLOUD_SMASH01	= 0;
		public static final int						CLOUD_SMASH01_FRAMES	= 5;
		public static final int						CLOUD_SMASH02	= 1;
		public static final int						CLOUD_SMASH02_FRAMES	= 7;
		/**
		 * Frame counts for vertical sprite sheets; each frame's height is the sheet height divided
		 * by its count.
		 */
		public static final int						HOVER_FRAMES					= 7;
		public static final int						DASH_FRAMES						= 7;
		public static final int						SUN_FRAMES						= 5;
		/**
		 * States of the sprite's state machine, which logic advances and draw uses to pick what to
		 * paint.
		 */
		public static final int						RAINBOW_STATE_IDLE				= 0;
		public static final int						RAINBOW_STATE_DASHING			= 1;
		public static final int						RAINBOW_STATE_ATTACKING			= 2;
		public static final int						RAINBOW_STATE_WAITING			= 3;
		public static final int						RAINBOW_STATE_LOOP_ATTACK		= 4;
		public static final int						RAINBOW_STATE_SLEEPING			= 5;
		public static final int						RAINBOW_STATE_WAKE_UP			= 6;
		public static final int						RAINBOW_STATE_GOTO_SLEEP		= 7;
		/**
		 * Order matters: logic treats every mode numbered TARGET_TOUCH or above as accepting
		 * touches, which includes TARGET_RANDOM.
		 */
		public static final int						TARGET_NEAREST					= 0;
		public static final int						TARGET_FARTHEST					= 1;
		public static final int						TARGET_TOUCH					= 2;
		public static final int						TARGET_RANDOM					= 3;
		public static final int						TARGET_TOUCH_OR_NEAREST			= 4;
		public static final int						TARGET_TOUCH_OR_FARTHEST		= 5;
		public static final int						TARGET_TOUCH_OR_RANDOM			= 6;
		public static final int						LOOP_FRAMES						= 12;
		/**
		 * A heading strictly between these two angles points left, so the left-facing sprite is
		 * used and the angle is turned by half a turn to keep it upright.
		 */
		public static final double					HALF_PI							= Math.PI / 2.0;
		public static final double					THREE_HALVES_PI					= (Math.PI * 3.0) / 2.0;
		/**
		 * For the fixed counts, the mode value equals the number of cleared rounds before
		 * sleeping; the preference handler sets sleepAtCount to match.
		 */
		public static final int						SLEEP_MODE_NEVER					= -1;
		public static final int						SLEEP_AFTER_RANDOM					= 0;
		public static final int						SLEEP_AFTER_EACH					= 1;
		public static final int						SLEEP_AFTER_FIVE					= 5;
		public static final int						SLEEP_AFTER_TEN					= 10;
		/**
		 * Compared against shakeSpeed as computed in onSensorChanged.
		 */
		public static final int						SHAKE_THRESHOLD					= 2500;
		public static final int						SLEEPING_FRAMES					= 10;
		/**
		 * Index 4 into cloudImgs is the sleeping cloud; CLOUD_TYPES is 4, so random spawns draw
		 * types 0 to 3 and never choose it.
		 */
		public static final int						SLEEPING_CLOUD					= 4;
		/**
		 * Pixels a cloud moves per update call while sliding into place.
		 */
		public static final int						CLOUD_SPEED						= 4;
		public static final int						CLOUD_TYPES						= 4;
		/**
		 * A dash counts as a hit only when the sprite centre comes within this many pixels of the
		 * cloud centre.
		 */
		public static final int						CLOUD_RADIUS					= 5;
		
		// General
		private int									width, height;
		/**
		 * Holds a TIME_ value taken from the sky_color preference or from the clock; oldTime
		 * starts at -1 so the first clock check always assigns the backgrounds.
		 */
		private int									time;
		private int									oldTime			= -1;
		/**
		 * Alpha from 0 to 255 used to draw the passive background over the active one.
		 */
		private int									backgroundBlend;
		private int									activeBackground;
		private int									passiveBackground;
		/**
		 * Armed whenever time switches to day or night, and each consumed once when the sun or
		 * moon is sent to rise or set.
		 */
		private boolean								doRise, doSet;
		private boolean								visible;
		/**
		 * lastTime throttles the clock check to every 5 seconds; sleepDuration is in milliseconds.
		 */
		private long								lastTime		= System.currentTimeMillis(), sleepDuration;

		// Clouds
		private final Bitmap[]						cloudImgs;
		/**
		 * Taken from the first cloud image and used for the spawn zone and touch hit boxes of
		 * every cloud type.
		 */
		private final int							cloudWidth, cloudHeight;
		private final Rect							cloudZone		= new Rect();
		private final Bitmap						smashedCloudImg, smashedSleepingCloudImg, cloudSmash01, cloudSmash02;
		private final int							cloudSmashWidth, cloudSmashHeight;
		private final Rect							cloudSmashSrc, cloudSmashDst;
		/**
		 * Smash frame at which the target cloud is marked dead and starts to fade.
		 */
		private int									cloudBreakFrame;
		
		// Clouds movement along the horizon
		private int									backgroundCloudX;
		/**
		 * The first horizon cloud moves right and the second moves left, one pixel per frame;
		 * their starting X values of 9999 and -9999 make the first logic call wrap both and choose
		 * their heights.
		 */
		private int									backgroundCloud2X;
		private int									backgroundCloudMinY;
		private int									backgroundCloudMaxY;
		private int									backgroundCloud2MinY;
		private int									backgroundCloud2MaxY;
		private int									backgroundCloudY;
		private int									backgroundCloud2Y;
		private Bitmap								backgroundCloud01, backgroundCloud02;

		// Backgrounds (sky)
		private Bitmap								backgroundScenery;
		/**
		 * Set when the scenery preference is applied, so the image sits on the bottom edge of the
		 * current surface size.
		 */
		private int									backgroundSceneryX, backgroundSceneryY;
		/**
		 * Four full-screen sky bitmaps indexed by the BACKGROUND_ values, built by loadBackgrounds
		 * once the surface size is known and left null until then.
		 */
		private final Bitmap[]						background;

		// Sun/Moon
		private Bitmap								sun, moon;
		/**
		 * Targets that sunDst and the moon position move toward one pixel per axis per frame while
		 * the clock drives the sky.
		 */
		private int									sunTargetX, sunTargetY, moonTargetX, moonTargetY;
		private int									moonPosX, moonPosY;
		private final int							sunWidth, sunHeight;
		private final Rect							sunDst, sunSrc;

		// Dash
		private final Bitmap[]						flyingLeft, flyingRight;
		/**
		 * rainbowHover holds the hover animation sheet; rainbowWidth and rainbowHeight come from
		 * one flying frame and are used to centre every sprite of the character.
		 */
		private final Bitmap						rainbowHover;
		private final int							rainbowWidth, rainbowHeight;
		private final int							hoverFrameWidth, hoverFrameHeight;
		private final Rect							rainbowHoverDst, rainbowHoverSrc;
		/**
		 * Centre of the character in screen pixels; every sprite rect and the dash matrix are
		 * derived from it.
		 */
		private final Vec2D							rainbowDash;
		/**
		 * Reused every frame; it is reset before each dash draw so rotations do not accumulate.
		 */
		private final Matrix						rainbowMatrix;

		// Rainbow sleeping
		private final Bitmap						sleeping;
		/**
		 * Kept apart from the clouds array so that targeting and round counting never see it.
		 */
		private final Cloud							sleepingCloud;
		private final int							sleepingFrameWidth, sleepingFrameHeight;
		private final Rect							sleepingDst, sleepingSrc;
		private boolean								wakeOnShake;
		/**
		 * Previous accelerometer readings; the shake test compares the sum of the new readings
		 * with the sum of these.
		 */
		private float								oldX, oldY, oldZ, shakeSpeed;
		/**
		 * Starts at 0, so the first event measures its interval from the epoch, which makes the
		 * computed speed near zero and cannot wake on its own.
		 */
		private long								lastSensorTime;
		private boolean								wakeOnTouch;

		// Animation
		private int									cloudSmashAnim;
		/**
		 * Every animation timer adds a fixed 1/30 s per logic call rather than measured time, so
		 * animation speed follows the frame rate.
		 */
		private int									cloudSmashFrame;
		private int									cloudSmashFrames;
		private float								cloudSmashFrameTimer;
		private int									hoverFrame;
		private float								hoverFrameTimer;
		private int									rainbowState;
		private double								angle;
		private float								dashFrameTimer;
		private int									dashFrame;
		private int									sunFrame;
		private float								sunFrameTimer;
		private boolean								facingLeft;
		private boolean								sunShimmerDone;
		private int									sleepingFrame;
		private float								sleepingFrameTimer;
		/**
		 * clearCount counts rounds cleared since the last sleep; sleepAtCount is how many rounds
		 * trigger sleep, with -1 meaning never.
		 */
		private int									clearCount, sleepAtCount;

		// Clouds
		private final Cloud[]						clouds;
		
		// Settings
		private boolean								useRealTime;
		/**
		 * minClouds and maxClouds come from the num_clouds preference; totalClouds and
		 * cloudsSmashed both start at 0, so the first idle frame sees a cleared round and spawns
		 * clouds.
		 */
		private int									minClouds, maxClouds, totalClouds, cloudsSmashed;
		private int									sleepMode;
		private int									targetMode;
		/**
		 * timeSlept adds up sleeping time in milliseconds, measured from the timeVisibilityLost
		 * timestamp, which each sleeping frame moves forward.
		 */
		private long								timeSlept, timeVisibilityLost;
		/**
		 * sleepAtNightStarted records that the current sleep began because it was night, so
		 * daylight alone can end it.
		 */
		private boolean								sleepAtNight, sleepAtNightStarted;
		private boolean								sleepForever;
		private boolean								useRandomSleepDuration;

		// Targeting
		private int									targetCloud		= -1;
		private int									touchTarget		= -1;
		/**
		 * velocity is in pixels per second; with speed 300 and the fixed 1/30 s step the sprite
		 * moves 10 pixels per frame.
		 */
		private final Vec2D							velocity;
		private float								speed;

		public MyLittleEngine() {
			super();
			// Load clouds
			cloudImgs = new Bitmap[] {
					BitmapFactory.decodeResource(getResources(), R.drawable.cloud01),
					BitmapFactory.decodeResource(getResources(), R.drawable.cloud02),
					BitmapFactory.decodeResource(getResources(), R.drawable.cloud03),
					BitmapFactory.decodeResource(getResources(), R.drawable.cloud04),
					BitmapFactory.decodeResource(getResources(), R.drawable.sleeping_cloud)};
			// All bitmaps are decoded here, before any surface exists; getResources comes from the
			// enclosing service.
			cloudWidth = cloudImgs[0].getWidth();
			cloudHeight = cloudImgs[0].getHeight();
			smashedCloudImg = BitmapFactory.decodeResource(getResources(), R.drawable.smashed_cloud);
			smashedSleepingCloudImg = BitmapFactory.decodeResource(getResources(), R.drawable.sleeping_cloud_smashed);

			// Load cloud smashing animations
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Turning off density scaling keeps the sheets at their stored pixel size, so dividing
			// the height by the frame count gives exact row boundaries.
			opts.inScaled = false;
			cloudSmash01 = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_smash01, opts);
			cloudSmash02 = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_smash02, opts);
			cloudSmashWidth = cloudSmash01.getWidth();
			// The frame height comes from the first smash sheet and is also used to slice the
			// second, so both sheets are read with the same row height.
			cloudSmashHeight = cloudSmash01.getHeight() / CLOUD_SMASH01_FRAMES;
			cloudSmashSrc = new Rect();
			cloudSmashDst = new Rect();
			// Rainbow hover
			rainbowHover = BitmapFactory.decodeResource(getResources(), R.drawable.hover, opts);
			// The hover sheet has one column, so a frame is its full width and one seventh of its
			// height.
			hoverFrameWidth = rainbowHover.getWidth();
			hoverFrameHeight = rainbowHover.getHeight() / HOVER_FRAMES;
			rainbowHoverSrc = new Rect(0, 0, hoverFrameWidth, hoverFrameHeight);
			rainbowHoverDst = new Rect();
			// Background clouds
			backgroundCloud01 = BitmapFactory.decodeResource(getResources(), R.drawable.background_cloud01);
			// The horizon cloud images are drawn at their own size and moved only along X.
			backgroundCloud02 = BitmapFactory.decodeResource(getResources(), R.drawable.background_cloud02);
			// Sky backgrounds for each time of day
			background = new Bitmap[TOTAL_BACKGROUNDS];
			// Only the index is set here; the sky bitmaps do not exist until loadBackgrounds runs
			// in onSurfaceChanged, and draw skips null entries.
			setBackground(BACKGROUND_DAY);
			passiveBackground = BACKGROUND_NONE;
			// Sun
			sun = BitmapFactory.decodeResource(getResources(), R.drawable.sun, opts);
			// The sun sheet is animated by moving sunSrc down its rows; sunDst starts at (64, 64)
			// on screen.
			sunWidth = sun.getWidth();
			sunHeight = sun.getHeight() / SUN_FRAMES;
			sunSrc = new Rect(0, 0, sunWidth, sunHeight);
			sunDst = new Rect(64, 64, sunWidth + 64, sunHeight + 64);
			// Moon
			moon = BitmapFactory.decodeResource(getResources(), R.drawable.moon);
			// The sun and moon both rest at (64, 64) until the clock sends them elsewhere.
			sunTargetX = 64;
			sunTargetY = 64;
			moonTargetX = 64;
			moonTargetY = 64;
			moonPosX = 64;
			moonPosY = 64;
			// Flying left
			flyingLeft = new Bitmap[DASH_FRAMES];
			// Each row of the sheet is copied into its own bitmap so the dash can be drawn with a
			// rotation matrix; for a 100 by 700 sheet, h is 100 and frame i copies rows 100*i to
			// 100*i+100.
			Bitmap flyingLeftSheet = BitmapFactory.decodeResource(getResources(), R.drawable.flying_left_sheet, opts);
			int w = flyingLeftSheet.getWidth();
			int h = flyingLeftSheet.getHeight() / DASH_FRAMES;
			Canvas c = new Canvas();
			Rect src = new Rect(0, 0, w, h);
			Rect dst = new Rect(0, 0, w, h);
			int i;
			for (i = 0; i < DASH_FRAMES; ++i) {
				flyingLeft[i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				c.setBitmap(flyingLeft[i]);
				src.top = h * i;
				src.bottom = src.top + h;
				c.drawBitmap(flyingLeftSheet, src, dst, null);
			}
			// Flying right
			flyingRight = new Bitmap[DASH_FRAMES];
			// The right sheet is sliced with the width and height measured from the left sheet, so
			// both sheets must share the same layout.
			Bitmap flyingRightSheet = BitmapFactory.decodeResource(getResources(), R.drawable.flying_right_sheet, opts);
			src.set(0, 0, w, h);
			dst.set(0, 0, w, h);
			for (i = 0; i < DASH_FRAMES; ++i) {
				flyingRight[i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				c.setBitmap(flyingRight[i]);
				src.top = h * i;
				src.bottom = src.top + h;
				c.drawBitmap(flyingRightSheet, src, dst, null);
			}
			// Store some information on the rainbow dash sprites
			rainbowHeight = h;
			rainbowWidth = w;
			// The sheets can be freed because every frame has already been copied into its own
			// bitmap.
			flyingLeftSheet.recycle();
			flyingRightSheet.recycle();
			
			// Sleeping cloud
			sleepingCloud = new Cloud(0, 0, SLEEPING_CLOUD);
			sleepingCloud.alive = false;
			
			// Sleeping rainbow
			sleeping = BitmapFactory.decodeResource(getResources(), R.drawable.sleeping, opts);
			// The sleeping sheet has 10 vertical frames that play only during the wake-up state.
			sleepingFrameWidth = sleeping.getWidth();
			sleepingFrameHeight = sleeping.getHeight() / SLEEPING_FRAMES;
			sleepingDst = new Rect();
			sleepingSrc = new Rect(0, 0, sleepingFrameWidth, sleepingFrameHeight);
			
			// Initialize clouds and other objects
			clouds = new Cloud[MAX_CLOUDS];
			backgroundCloudX = 9999;
			backgroundCloud2X = -9999;
			rainbowDash = new Vec2D(180, 180);
			rainbowMatrix = new Matrix();
			velocity = new Vec2D();
			speed = 300.0f;
			targetCloud = -1;
			touchTarget = -1;

			// Get access to shared preferences
			prefs = RainbowDashWallpaper.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(prefs, "num_clouds");
			onSharedPreferenceChanged(prefs, "target_mode");
			onSharedPreferenceChanged(prefs, "sleep_dur");
			onSharedPreferenceChanged(prefs, "sleep_time");
			onSharedPreferenceChanged(prefs, "sleep_at_night");
			onSharedPreferenceChanged(prefs, "wake_on_shake");
			onSharedPreferenceChanged(prefs, "wake_on_touch");
			
			// Resets the clock and sleep baselines to the end of construction, after the bitmap
			// decoding above.
			lastTime = System.currentTimeMillis();
			oldTime = -1;
			timeVisibilityLost = System.currentTimeMillis();
		}

		/**
		 * Touch events must be enabled for onTouchEvent to receive the touches used for targeting
		 * and waking.
		 */
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		/**
		 * Frees the sky, sun, moon, cloud and horizon bitmaps, stops the frame loop and drops both
		 * listeners; removing drawRunner keeps a pending frame from drawing with recycled bitmaps.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			int i;
			for (i = 0; i < TOTAL_BACKGROUNDS; i++) {
				if (background[i] != null) {
					background[i].recycle();
					background[i] = null;
				}
			}
			sun.recycle();
			sun = null;
			moon.recycle();
			moon = null;
			for (i = 0; i < cloudImgs.length; ++i) {
				cloudImgs[i].recycle();
				cloudImgs[i] = null;
			}
			backgroundCloud01.recycle();
			backgroundCloud01 = null;
			backgroundCloud02.recycle();
			backgroundCloud02 = null;
			backgroundScenery = null;
			handler.removeCallbacks(drawRunner);
			sensorManager.unregisterListener(this);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		/**
		 * visible decides in drawFrame whether the loop reposts itself. Hiding records
		 * timeVisibilityLost, so while sleeping the first frame after showing again adds the whole
		 * hidden time to timeSlept: ten minutes hidden counts as ten minutes slept.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				if (wakeOnShake) {
					sensorManager.registerListener(this, shakeSensor, SensorManager.SENSOR_DELAY_GAME);
				}
				// A direct draw restarts the loop, since each drawFrame schedules the next one.
				drawFrame();
			} else {
				timeVisibilityLost = System.currentTimeMillis();
				handler.removeCallbacks(drawRunner);
				sensorManager.unregisterListener(this);
			}
		}

		/**
		 * Returning early on a zero or negative size matters because loadBackgrounds creates
		 * bitmaps of width by height, and Bitmap.createBitmap rejects non-positive sizes.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (width <= 0 || height <= 0) return;
			this.width = width;
			this.height = height;
			// Determine valid y axis range based on screen height for horizon clouds
			backgroundCloudMinY = 0;
			// Horizon cloud heights come from min plus a random value below max; for a height of
			// 800 the first cloud's Y is 0 to 199 and the second's is 200 plus 0 to 399, so 200 to
			// 599.
			backgroundCloudMaxY = (height / 4);
			backgroundCloud2MinY = (height / 4);
			backgroundCloud2MaxY = backgroundCloudMaxY + (height / 4);
			// Set zone for where the clouds can be drawn (avoid drawing off edge of screen)
			cloudZone.left = (int)(width * 0.05f);
			cloudZone.right = (width - cloudZone.left) - (cloudWidth / 2);
			cloudZone.top = (int)(height * 0.05f);
			cloudZone.bottom = (int)(height * 0.85f);
			// On rotation every live cloud is counted as smashed, so the next idle frame starts a
			// fresh round in the new layout; the target is dropped and the sprite returns to the
			// middle of the screen.
			if (oldOrientation != orientation) {
				oldOrientation = orientation;
				targetCloud = -1;
				for (int i = 0; i < totalClouds; i++) {
					if (clouds[i] != null) {
						if (clouds[i].alive) {
							clouds[i].alive = false;
							cloudsSmashed++;
						}
					} else {
						break;
					}
				}
				rainbowDash.x = width / 2;
				rainbowDash.y = height / 2;
				rainbowState = RAINBOW_STATE_IDLE;
			}
			// The sky bitmaps are rebuilt for the new size before the real-time and scenery
			// preferences are replayed, since both use width and height and each calls drawFrame.
			loadBackgrounds();
			onSharedPreferenceChanged(prefs, "use_real_time");
			onSharedPreferenceChanged(prefs, "background");
			super.onSurfaceChanged(holder, format, width, height);
			drawFrame();
		}

		/**
		 * Stops the loop because there is no surface left to draw on.
		 */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			visible = false;
			handler.removeCallbacks(drawRunner);
			sensorManager.unregisterListener(this);
		}

		/**
		 * Only the finger lifting counts. A lift inside the sleeping sprite starts the wake-up; in
		 * touch modes, the first live cloud whose box strictly contains the point becomes
		 * touchTarget. A cloud centred at (300, 200) with a 120 by 80 box accepts touches with X
		 * from 241 to 359 and Y from 161 to 239. The box uses the first cloud image's size for
		 * every type.
		 */
		@Override
		public void onTouchEvent(MotionEvent e) {
			int touchX = (int)e.getX();
			int touchY = (int)e.getY();
			if (e.getAction() == MotionEvent.ACTION_UP) {
				if (wakeOnTouch && rainbowState == RAINBOW_STATE_SLEEPING) {
					if (sleepingDst.contains(touchX, touchY)) {
						rainbowState = RAINBOW_STATE_WAKE_UP;
						drawFrame();
					}
				}
				if (targetMode >= TARGET_TOUCH) {
					int left, top, right, bottom;
					for (int i = 0; i < totalClouds; i++) {
						if (clouds[i] != null) {
							if (clouds[i].alive) {
								left = clouds[i].posX - (cloudWidth / 2);
								right = left + cloudWidth;
								top = clouds[i].posY - (cloudHeight / 2);
								bottom = top + cloudHeight;
								if (touchX > left && touchX < right && touchY > top && touchY < bottom) {
									touchTarget = i;
									break;
								}
							}
						} else {
							break;
						}
					}
				}
			}
			super.onTouchEvent(e);
		}

		// Draw the wallpaper while visible
		public void drawFrame() {
			// logic only runs when a canvas is obtained, so state does not move on while there is
			// no surface. Frames are spaced 40 ms apart, about 25 per second, while the timers
			// assume 1/30 s per frame.
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					logic();
					draw(c);
				}
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
			// Removing the pending runnable first means that extra calls from touches, shakes or
			// preference changes replace the scheduled frame rather than adding a second loop.
			handler.removeCallbacks(drawRunner);
			if (visible) {
				handler.postDelayed(drawRunner, 40L);
			}
		}

		// State logic (called during surface rendering)
		public final void logic() {
			// Runs one step of the state machine: choose a target or start a round or sleep while
			// idle, then advance dashing, smashing, waiting, wake-up, going to sleep and sleeping,
			// and finally move the hover sprite, the horizon clouds and the sun or moon.
			int i;
			int spriteLeft, spriteTop;
			int cloudX, cloudY, cloudType;
			float dist;

			// AI selects a cloud to target
			if (targetCloud == -1 && rainbowState == RAINBOW_STATE_IDLE) {
				// Every mode numbered TARGET_TOUCH or above takes a pending touch first. That
				// includes TARGET_RANDOM (3), because the comparison is numeric. A touched cloud
				// that has died since (it was being smashed) is dropped.
				if (targetMode >= TARGET_TOUCH && touchTarget >= 0) {
					// touchTarget is cleared either way, so each touch steers at most one choice.
					if (clouds[touchTarget].alive) targetCloud = touchTarget;
					touchTarget = -1;
				} else if (targetMode != TARGET_TOUCH) {
					// Random modes keep drawing indices until one lands on a live cloud; with
					// every cloud counted as smashed, no target is chosen, and the round check
					// below takes over.
					if (targetMode == TARGET_RANDOM || targetMode == TARGET_TOUCH_OR_RANDOM) {
						if (cloudsSmashed >= totalClouds) {
							targetCloud = -1;
						} else if (touchTarget < 0) {
							while (true) {
								i = rng.nextInt(totalClouds);
								if (clouds[i].alive) {
									targetCloud = i;
									break;
								}
							}
						}
					} else {
						// One pass finds both the nearest and farthest live cloud from the sprite
						// centre; minDistance starts at 9999 and maxDistance at 0 as sentinels,
						// and the scan stops at the first empty slot.
						if (cloudsSmashed < totalClouds) {
							float minDistance = 9999;
							float maxDistance = 0;
							int minTarget = -1;
							int maxTarget = -1;
							for (i = 0; i < totalClouds; i++) {
								if (clouds[i] == null) {
									break;
								} else if (clouds[i].alive) {
									dist = Vec2D.distance(rainbowDash.x, rainbowDash.y, clouds[i].posX, clouds[i].posY);
									if (dist < minDistance) {
										minDistance = dist;
										minTarget = i;
									}
									if (dist > maxDistance) {
										maxDistance = dist;
										maxTarget = i;
									}
								}
							}
							// In plain touch mode neither branch runs, so without a pending touch
							// the sprite stays idle.
							if (targetMode == TARGET_NEAREST || targetMode == TARGET_TOUCH_OR_NEAREST) {
								targetCloud = minTarget;
							} else if (targetMode == TARGET_FARTHEST || targetMode == TARGET_TOUCH_OR_FARTHEST) {
								targetCloud = maxTarget;
							}
						} else {
							targetCloud = -1;
						}
					}
				}
				// It's time to create some clouds and put rainbow to sleep (tire her out)?
				if (cloudsSmashed >= totalClouds) {
					// A new round starts when sleep is off (sleepAtCount 0 or less) or fewer
					// rounds are cleared than the threshold, and it is not a night on which sleep
					// at night is on. With sleepAtCount 5, a clearCount of 4 spawns clouds and a
					// clearCount of 5 sends the sprite to sleep.
					if ((sleepAtCount <= 0 || clearCount < sleepAtCount) && (!sleepAtNight || time != TIME_NIGHT)) {
						// The count ranges from minClouds to maxClouds minus one, so the default
						// "8-10" gives 8 or 9 clouds.
						totalClouds = minClouds + rng.nextInt(maxClouds - minClouds);
						if (totalClouds >= clouds.length) totalClouds = clouds.length - 1;
						cloudsSmashed = 0;
						for (i = 0; i < totalClouds; ++i) {
							// Each cloud gets a random resting point and starts just off the side
							// of the screen nearer to it, off the right edge when its X is past
							// the middle and off the left edge otherwise, then slides horizontally
							// at CLOUD_SPEED.
							cloudX = cloudZone.left + rng.nextInt(cloudZone.right);
							cloudY = cloudZone.top + rng.nextInt(cloudZone.bottom);
							cloudType = rng.nextInt(CLOUD_TYPES);
							final int startX = cloudX > width / 2 ? width + cloudWidth : -cloudWidth;
							// Empty slots get a new Cloud and existing ones are reused; reset
							// makes a reused cloud alive again with full opacity and not yet in
							// place.
							if (clouds[i] == null) {
								clouds[i] = new Cloud(startX, cloudY, cloudType);
								clouds[i].targetX = cloudX;
							} else {
								clouds[i].targetX = cloudX;
								clouds[i].setType(cloudType);
								clouds[i].setPos(startX, cloudY);
								clouds[i].reset();
							}
						}
						// Places the hover sprite for the waiting state, which draw paints while
						// the clouds arrive.
						spriteLeft = (int)rainbowDash.x - (rainbowWidth / 2);
						spriteTop = (int)rainbowDash.y - (rainbowHeight / 2);
						rainbowHoverDst.set(spriteLeft, spriteTop, spriteLeft + hoverFrameWidth, spriteTop + hoverFrameHeight);
						rainbowHoverSrc.left = 0;
						rainbowHoverSrc.right = hoverFrameWidth;
						rainbowState = RAINBOW_STATE_WAITING;
					} else {
						// Time to sleep
						if (sleepAtNight && time == TIME_NIGHT) {
							// Records whether night caused this sleep, so the sleeping check can
							// wake the sprite once night is over.
							sleepAtNightStarted = true;
						} else {
							sleepAtNightStarted = false;
						}
						clearCount = 0;
						// Random sleep mode rolls a new threshold of 1 to 10 rounds for the next
						// cycle.
						if (sleepMode == SLEEP_AFTER_RANDOM) {
							sleepAtCount = 1 + rng.nextInt(10);
						}
						// The random duration is 300000 ms plus up to 3299999 ms, drawn again at
						// each sleep.
						if (useRandomSleepDuration) {
							// 5 to 60 minutes
							sleepDuration = (60L * 5L * 1000L) + rng.nextInt(60 * 55 * 1000);
						}
						timeSlept = 0L;
						// The sleeping cloud enters from off the left edge at mid-height and
						// slides to the centre; the heading is aimed at that final point now but
						// is only used once the cloud is in place.
						sleepingCloud.posX = -sleepingCloud.cloudWidth;
						sleepingCloud.posY = height / 2;
						sleepingCloud.targetX = width / 2;
						sleepingCloud.reset();
						angle = (new Vec2D(sleepingCloud.targetX - rainbowDash.x, sleepingCloud.posY - rainbowDash.y)).angle();
						velocity.x = (float)(speed * Math.cos(angle));
						velocity.y = (float)(speed * Math.sin(angle));
						facingLeft = false;
						// An angle of π, pointing straight left, becomes 0 with facingLeft set, so
						// the left-facing frames are drawn without being upside down.
						if (angle > HALF_PI && angle < THREE_HALVES_PI) {
							angle -= Math.PI;
							facingLeft = true;
						}
						spriteLeft = (int)rainbowDash.x - (rainbowWidth / 2);
						spriteTop = (int)rainbowDash.y - (rainbowHeight / 2);
						rainbowHoverDst.set(spriteLeft, spriteTop, spriteLeft + hoverFrameWidth, spriteTop + hoverFrameHeight);
						rainbowHoverSrc.left = 0;
						rainbowHoverSrc.right = hoverFrameWidth;
						rainbowState = RAINBOW_STATE_GOTO_SLEEP;
					}
					// Restarts the sun shimmer, which plays once during the next waiting state.
					sunFrame = 0;
					sunShimmerDone = false;
				} else {
					// A chosen target turns into a heading and the dashing state through
					// setTarget.
					if (targetCloud >= 0) {
						setTarget();
					} else {
						rainbowState = RAINBOW_STATE_IDLE;
					}
				}
			}
			
			// Rainbow dash is about to attack the target
			if (rainbowState == RAINBOW_STATE_DASHING) {
				// A touch during a dash abandons the current cloud; the next idle frame takes the
				// touched cloud first.
				if (touchTarget >= 0) {
					// Change direction
					rainbowState = RAINBOW_STATE_IDLE;
					targetCloud = -1;
				} else {
					// Each frame moves the sprite by velocity times 1/30 s, which is 10 pixels at
					// speed 300.
					if (targetCloud >= 0 && targetCloud < totalClouds) {
						// Calculate new position
						rainbowDash.x += velocity.x * (1.0f / 30.0f);
						rainbowDash.y += velocity.y * (1.0f / 30.0f);
						// Update fly frame
						dashFrameTimer += (1.0f / 30.0f);
						// One step of 1/30 s already passes 0.03, so the dash frame advances every
						// logic call and loops through all 7 frames.
						if (dashFrameTimer >= 0.03f) {
							dashFrame++;
							dashFrameTimer = 0.0f;
						}
						if (dashFrame >= DASH_FRAMES) dashFrame = 0;
						// Check for collision with target
						dist = Vec2D.distance(rainbowDash.x, rainbowDash.y, clouds[targetCloud].posX, clouds[targetCloud].posY);
						// The hit only counts within 5 pixels of the cloud centre; if a step
						// carries the sprite past, it keeps its heading until it leaves the
						// screen, where the bounds check re-aims it at the target.
						if (dist <= CLOUD_RADIUS) {
							rainbowState = RAINBOW_STATE_ATTACKING;
							// Hitting from above the centre uses the 5-frame smash that breaks the
							// cloud at frame 2; otherwise the 7-frame smash breaks it at frame
							// (int)(7 / 1.5) = 4. The fade rate spreads 255 over the frame count,
							// 51 or 36 per draw.
							if (rainbowDash.y < clouds[targetCloud].posY) {
								cloudSmashAnim = CLOUD_SMASH01;
								cloudSmashFrames = CLOUD_SMASH01_FRAMES;
								cloudBreakFrame = 2;
								clouds[targetCloud].fadeRate = (255 / cloudSmashFrames);
							} else {
								cloudSmashAnim = CLOUD_SMASH02;
								cloudSmashFrames = CLOUD_SMASH02_FRAMES;
								cloudBreakFrame = (int)(cloudSmashFrames / 1.5f);
								clouds[targetCloud].fadeRate = (255 /cloudSmashFrames);
							}
							cloudSmashFrame = 0;
							spriteLeft = (int)rainbowDash.x - (rainbowWidth / 2);
							spriteTop = (int)rainbowDash.y - (rainbowHeight / 2);
							// The smash animation is drawn at the sprite's current top-left
							// corner, so it appears where the dash ended.
							cloudSmashDst.set(spriteLeft, spriteTop, spriteLeft + cloudSmashWidth, spriteTop + cloudSmashHeight);
							cloudSmashSrc.left = 0;
							cloudSmashSrc.right = cloudSmashWidth;
							// The cloud counts as smashed on contact, before it is marked dead;
							// the hit that brings the count to totalClouds adds a cleared round.
							cloudsSmashed++;
							if (cloudsSmashed == totalClouds) clearCount++;
							rainbowHoverDst.set(spriteLeft, spriteTop, spriteLeft + hoverFrameWidth, spriteTop + hoverFrameHeight);
							rainbowHoverSrc.left = 0;
							rainbowHoverSrc.right = hoverFrameWidth;
						}
					}
				}
				// Check for out of bounds
				if (rainbowDash.x > width || rainbowDash.x < 0 || rainbowDash.y > height || rainbowDash.y < 0) {
					// Leaving the screen aims the sprite again at the current target from where it
					// is now.
					setTarget();
				}
			// Smashing cloud
			} else if (rainbowState == RAINBOW_STATE_ATTACKING) {
				// Update cloud smashing frame
				cloudSmashFrameTimer += (1.0f / 30.0f);
				// The timer passes 0.05 on every second call (0.033, then 0.067), so each smash
				// frame shows for two logic calls.
				if (cloudSmashFrameTimer >= 0.05f) {
					cloudSmashFrame++;
					cloudSmashFrameTimer = 0.0f;
				}
				cloudSmashSrc.top = cloudSmashHeight * cloudSmashFrame;
				cloudSmashSrc.bottom = cloudSmashSrc.top + cloudSmashHeight;
				// The end check comes first; when the frame index reaches the count, the source
				// rect points past the sheet, but the state is already idle so draw does not use
				// it.
				if (cloudSmashFrame >= cloudSmashFrames) {
					targetCloud = -1;
					rainbowState = RAINBOW_STATE_IDLE;
				} else if (cloudSmashFrame >= cloudBreakFrame) {
					// Marking the cloud dead from the break frame on makes render switch to the
					// smashed image and fade it by fadeRate on each draw.
					clouds[targetCloud].alive = false;
				}
			// Put clouds in position, wait till they get there
			} else if (rainbowState == RAINBOW_STATE_WAITING) {
				// Clouds move only in this state; once every one is within 2 pixels of its target
				// X the sprite becomes idle and targeting begins.
				int cloudsInPlace = 0;
				for (i = 0; i < totalClouds; i++) {
					clouds[i].update(1.0f / 30.0f);
					if (clouds[i].inPlace) {
						cloudsInPlace++;
					}
				}
				// All clouds are in place, let's go!
				if (cloudsInPlace == totalClouds) {
					rainbowState = RAINBOW_STATE_IDLE;
				}
				// The sun sheet plays once, each of its 5 frames held for two calls, and then
				// rests on frame 0.
				if (!sunShimmerDone) {
					sunFrameTimer += (1.0f / 30.0f);
					if (sunFrameTimer >= 0.05f) {
						sunFrame++;
						sunFrameTimer = 0.0f;
					}
					if (sunFrame >= SUN_FRAMES) {
						sunFrame = 0;
						sunShimmerDone = true;
					}
					sunSrc.top = sunHeight * sunFrame;
					sunSrc.bottom = sunSrc.top + sunHeight;
				}
			// Disturbing a sleepy rainbow dash
			} else if (rainbowState == RAINBOW_STATE_WAKE_UP) {
				// Frames 3 and 9 are held for 0.25 s instead of 0.1 s, about eight logic calls
				// instead of three.
				float duration = 0.1f;
				if (sleepingFrame == 3 || sleepingFrame == 9) {
					duration = 0.25f;
				}
				sleepingFrameTimer += (1.0f / 30.0f);
				if (sleepingFrameTimer >= duration) {
					sleepingFrame++;
					sleepingFrameTimer = 0.0f;
				}
				sleepingSrc.top = sleepingFrameHeight * sleepingFrame;
				sleepingSrc.bottom = sleepingSrc.top + sleepingFrameHeight;
				// After the last frame the sleeping cloud is marked dead with a fade of 63 per
				// draw, so its smashed image goes from 255 to 192, 129, 66, 3 and then below zero
				// over five draws.
				if (sleepingFrame >= SLEEPING_FRAMES) {
					sleepingFrame++;
					targetCloud = -1;
					sleepingCloud.alive = false;
					sleepingCloud.fadeRate = 63;
				}
				// The sprite returns to idle only after the fade ends; the hover rect is placed
				// first so idle drawing starts at the right spot.
				if (sleepingCloud.fadeOut <= 0) {
					spriteLeft = (int)rainbowDash.x - (rainbowWidth / 2);
					spriteTop = (int)rainbowDash.y - (rainbowHeight / 2);
					rainbowHoverDst.set(spriteLeft, spriteTop, spriteLeft + hoverFrameWidth, spriteTop + hoverFrameHeight);
					rainbowHoverSrc.left = 0;
					rainbowHoverSrc.right = hoverFrameWidth;
					rainbowState = RAINBOW_STATE_IDLE;
				}
			}

			// Rainbow dash is floating to the sleeping cloud
			if (rainbowState == RAINBOW_STATE_GOTO_SLEEP) {
				// Until the sleeping cloud reaches the centre the sprite hovers in place; only
				// after that does it fly along the stored heading.
				sleepingCloud.update(1.0f / 30.0f);
				if (sleepingCloud.inPlace) {
					// Update position
					rainbowDash.x += velocity.x * (1.0f / 30.0f);
					rainbowDash.y += velocity.y * (1.0f / 30.0f);
					// Update fly frame
					dashFrameTimer += (1.0f / 30.0f);
					if (dashFrameTimer >= 0.03f) {
						dashFrame++;
						dashFrameTimer = 0.0f;
					}
					if (dashFrame >= DASH_FRAMES) dashFrame = 0;
					// Check for collision with sleeping cloud
					dist = Vec2D.distance(rainbowDash.x, rainbowDash.y, sleepingCloud.posX, sleepingCloud.posY);
					// On landing the sleep timer baseline is set, sleepingDst covers the sleeping
					// cloud's box, and the sprite centre is moved one sprite height above the
					// cloud centre.
					if (dist <= CLOUD_RADIUS) {
						rainbowState = RAINBOW_STATE_SLEEPING;
						timeVisibilityLost = System.currentTimeMillis();
						sleepingFrame = 0;
						sleepingDst.set(sleepingCloud.posX - (sleepingCloud.cloudWidth / 2), sleepingCloud.posY - (sleepingCloud.cloudHeight / 2),
								sleepingCloud.cloudWidth + sleepingCloud.posX - (sleepingCloud.cloudWidth / 2),
								sleepingCloud.cloudHeight + sleepingCloud.posY - (sleepingCloud.cloudHeight / 2));
						sleepingSrc.left = 0;
						sleepingSrc.right = sleepingFrameWidth;
						sleepingSrc.top = 0;
						sleepingSrc.bottom = sleepingFrameHeight;
						rainbowDash.x = sleepingCloud.posX;
						rainbowDash.y = sleepingCloud.posY - rainbowHeight;
						spriteLeft = (int)rainbowDash.x - (rainbowWidth / 2);
						spriteTop = (int)rainbowDash.y - (rainbowHeight / 2);
						rainbowHoverDst.set(spriteLeft, spriteTop, spriteLeft + hoverFrameWidth, spriteTop + hoverFrameHeight);
						rainbowHoverSrc.left = 0;
						rainbowHoverSrc.right = hoverFrameWidth;
					}
					// Leaving the screen re-aims the sprite at the sleeping cloud's current
					// position.
					if (rainbowDash.x > width || rainbowDash.x < 0 || rainbowDash.y > height || rainbowDash.y < 0) {
						angle = (new Vec2D(sleepingCloud.posX - rainbowDash.x, sleepingCloud.posY - rainbowDash.y)).angle();
						velocity.x = (float)(speed * Math.cos(angle));
						velocity.y = (float)(speed * Math.sin(angle));
						facingLeft = false;
						if (angle > HALF_PI && angle < THREE_HALVES_PI) {
							angle -= Math.PI;
							facingLeft = true;
						}
					}
				} else {
					hoverFrameTimer += (1.0f / 30.0f);
					if (hoverFrameTimer >= 0.05f) {
						hoverFrame++;
						hoverFrameTimer = 0.0f;
					}
					if (hoverFrame >= HOVER_FRAMES) hoverFrame = 0;
					rainbowHoverSrc.top = hoverFrameHeight * hoverFrame;
					rainbowHoverSrc.bottom = rainbowHoverSrc.top + hoverFrameHeight;
				}
			}
			
			// Sleeping, check for wake up
			if (rainbowState == RAINBOW_STATE_SLEEPING) {
				// A night-caused sleep ends as soon as the time of day is no longer night.
				// Otherwise, unless sleep is endless, each frame adds the wall time since the last
				// baseline and wakes the sprite once sleepDuration is reached; a night-caused
				// sleep can also end this way while it is still night.
				if (sleepAtNight && time != TIME_NIGHT && sleepAtNightStarted) {
					sleepAtNightStarted = false;
					rainbowState = RAINBOW_STATE_WAKE_UP;
				} else if (!sleepForever) {
					timeSlept += System.currentTimeMillis() - timeVisibilityLost;
					timeVisibilityLost = System.currentTimeMillis();
					if (timeSlept >= sleepDuration) {
						rainbowState = RAINBOW_STATE_WAKE_UP;
					}
				}
			}
			
			// Rainbow hover animation
			if (rainbowState == RAINBOW_STATE_WAITING || rainbowState == RAINBOW_STATE_IDLE) {
				// The hover frames advance every second call in the waiting and idle states, and
				// the rect follows rainbowDash.
				spriteLeft = (int)rainbowDash.x - (rainbowWidth / 2);
				spriteTop = (int)rainbowDash.y - (rainbowHeight / 2);
				rainbowHoverDst.set(spriteLeft, spriteTop, spriteLeft + hoverFrameWidth, spriteTop + hoverFrameHeight);
				rainbowHoverSrc.left = 0;
				rainbowHoverSrc.right = hoverFrameWidth;
				hoverFrameTimer += (1.0f / 30.0f);
				if (hoverFrameTimer >= 0.05f) {
					hoverFrame++;
					hoverFrameTimer = 0.0f;
				}
				if (hoverFrame >= HOVER_FRAMES) hoverFrame = 0;
				rainbowHoverSrc.top = hoverFrameHeight * hoverFrame;
				rainbowHoverSrc.bottom = rainbowHoverSrc.top + hoverFrameHeight;
			}
			
			// When the first horizon cloud passes the right edge it jumps back to just off the
			// left edge with a new height; the second does the mirror image from the left edge.
			if (backgroundCloudX > width) {
				backgroundCloudX = -backgroundCloud01.getWidth();
				backgroundCloudY = backgroundCloudMinY + rng.nextInt(backgroundCloudMaxY);
			} else {
				backgroundCloudX++;
			}
			if ((backgroundCloud2X + backgroundCloud02.getWidth()) < 0) {
				backgroundCloud2X = width + backgroundCloud02.getWidth();
				backgroundCloud2Y = backgroundCloud2MinY + rng.nextInt(backgroundCloud2MaxY);
			} else {
				backgroundCloud2X--;
			}
			// With real time on, the clock is read at most every 5 seconds; using the absolute
			// difference also catches the clock being set back. The sun or moon then drifts one
			// pixel per axis each frame toward its target.
			if (useRealTime) {
				final long now = System.currentTimeMillis();
				if (Math.abs(now - lastTime) > 5000) {
					setBackgroundOnTime();
					lastTime = now;
				}
				if (time == TIME_DAY) {
					if (sunDst.left < sunTargetX) {
						sunDst.left += 1;
						sunDst.right += 1;
					} else if (sunDst.left > sunTargetX) {
						sunDst.left -= 1;
						sunDst.right -= 1;
					}
					if (sunDst.top < sunTargetY) {
						sunDst.top += 1;
						sunDst.bottom += 1;
					} else if (sunDst.top > sunTargetY) {
						sunDst.top -= 1;
						sunDst.bottom -= 1;
					}
				} else if (time == TIME_NIGHT) {
					if (moonPosX < moonTargetX) moonPosX++;
					else if (moonPosX > moonTargetX) moonPosX--;
					if (moonPosY < moonTargetY) moonPosY++;
					else if (moonPosY > moonTargetY) moonPosY--;
				}
			} else {
				// With a fixed sky colour there is no blending, so only the active background is
				// drawn.
				backgroundBlend = 0;
				passiveBackground = BACKGROUND_NONE;
			}
		}

		// Actually draw everything onto the screen
		public final void draw(Canvas c) {
			// Paints from back to front: active sky, blended next sky, sun or moon, scenery, both
			// horizon clouds, the play clouds, and then the sprite chosen by state.
			int i;
			if (background[activeBackground] != null) {
				c.drawBitmap(background[activeBackground], 0, 0, null);
			}
			// The passive sky is drawn over the active one with backgroundBlend as alpha, so the
			// sky shifts toward the next period over its final hour.
			if (passiveBackground != BACKGROUND_NONE && background[passiveBackground] != null) {
				paint.setAlpha(backgroundBlend);
				c.drawBitmap(background[passiveBackground], 0, 0, paint);
			}
			// Only day shows the sun and only night shows the moon; dawn and dusk show neither.
			if (time == TIME_NIGHT) {
				c.drawBitmap(moon, moonPosX, moonPosY, null);
			} else if (time == TIME_DAY) {
				c.drawBitmap(sun, sunSrc, sunDst, null);
			}
			if (backgroundScenery != null) {
				c.drawBitmap(backgroundScenery, backgroundSceneryX, backgroundSceneryY, null);
			}
			c.drawBitmap(backgroundCloud01, backgroundCloudX, backgroundCloudY, null);
			c.drawBitmap(backgroundCloud02, backgroundCloud2X, backgroundCloud2Y, null);
			// Rendering also advances the fade of dead clouds, so the fade speed follows the
			// number of draws rather than elapsed time.
			for (i = 0; i < totalClouds; i++) {
				clouds[i].render(c);
			}
			if (rainbowState == RAINBOW_STATE_ATTACKING) {
				if (cloudSmashAnim == CLOUD_SMASH01) {
					c.drawBitmap(cloudSmash01, cloudSmashSrc, cloudSmashDst, null);
				} else if (cloudSmashAnim == CLOUD_SMASH02) {
					c.drawBitmap(cloudSmash02, cloudSmashSrc, cloudSmashDst, null);
				}
			} else if (rainbowState == RAINBOW_STATE_DASHING) {
				// The frame is moved so its centre sits on rainbowDash and then rotated about that
				// centre by the heading angle.
				rainbowMatrix.reset();
				rainbowMatrix.postTranslate(rainbowDash.x - (rainbowWidth / 2), rainbowDash.y - (rainbowHeight / 2));
				rainbowMatrix.postRotate((float)Math.toDegrees(angle), rainbowDash.x, rainbowDash.y);
				if (facingLeft) {
					c.drawBitmap(flyingLeft[dashFrame], rainbowMatrix, null);
				} else {
					c.drawBitmap(flyingRight[dashFrame], rainbowMatrix, null);
				}
			} else if (rainbowState == RAINBOW_STATE_WAITING || rainbowState == RAINBOW_STATE_IDLE) {
				// The waiting and idle states share the hover sprite, whose rects logic keeps up
				// to date.
				c.drawBitmap(rainbowHover, rainbowHoverSrc, rainbowHoverDst, null);
			} else if (rainbowState == RAINBOW_STATE_SLEEPING || rainbowState == RAINBOW_STATE_WAKE_UP) {
				// While sleeping, only the sleeping sheet is drawn; once the wake-up has killed
				// the sleeping cloud, its fading smashed image and the hover sprite are drawn
				// underneath as well.
				if (!sleepingCloud.alive) {
					sleepingCloud.render(c);
					c.drawBitmap(rainbowHover, rainbowHoverSrc, rainbowHoverDst, null);
				}
				c.drawBitmap(sleeping, sleepingSrc, sleepingDst, null);
			}
			// The sleeping cloud is drawn during the whole approach; the sprite hovers until the
			// cloud is in place and flies with the rotated frames after that.
			if (rainbowState == RAINBOW_STATE_GOTO_SLEEP) {
				sleepingCloud.render(c);
				if (sleepingCloud.inPlace) {
					rainbowMatrix.reset();
					rainbowMatrix.postTranslate(rainbowDash.x - (rainbowWidth / 2), rainbowDash.y - (rainbowHeight / 2));
					rainbowMatrix.postRotate((float)Math.toDegrees(angle), rainbowDash.x, rainbowDash.y);
					if (facingLeft) {
						c.drawBitmap(flyingLeft[dashFrame], rainbowMatrix, null);
					} else {
						c.drawBitmap(flyingRight[dashFrame], rainbowMatrix, null);
					}
				} else {
					c.drawBitmap(rainbowHover, rainbowHoverSrc, rainbowHoverDst, null);
				}
			}
		}

		/**
		 * Applies one preference key to the engine fields, and is called by the listener, by the
		 * constructor and by onSurfaceChanged to replay saved values; keys that change what is
		 * visible redraw at once.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// A fixed sky colour sets both time and background; choosing night puts the moon back
			// at (64, 64) and choosing day puts the sun back there.
			if (key != null && key.compareTo("sky_color") == 0) {
				String colorTime = prefs.getString("sky_color", "day");
				int backgroundColor;
				if (colorTime.compareTo("dawn") == 0) {
					backgroundColor = BACKGROUND_DAWN;
					time = TIME_DAWN;
				} else if (colorTime.compareTo("night") == 0) {
					backgroundColor = BACKGROUND_NIGHT;
					time = TIME_NIGHT;
					moonPosX = 64;
					moonPosY = 64;
				} else if (colorTime.compareTo("dusk") == 0) {
					backgroundColor = BACKGROUND_DUSK;
					time = TIME_DUSK;
				} else {
					backgroundColor = BACKGROUND_DAY;
					time = TIME_DAY;
					sunDst.set(64, 64, sunWidth + 64, sunHeight + 64);
				}
				setBackground(backgroundColor);
				drawFrame();
			} else if (key != null && key.compareTo("num_clouds") == 0) {
				// The value is read as two integers joined by a hyphen, with the lower bound
				// first, as in the default "8-10".
				final String amt = prefs.getString(key, "8-10");
				final String[] amtSplit = amt.split("-");
				minClouds = Integer.parseInt(amtSplit[0]);
				maxClouds = Integer.parseInt(amtSplit[1]);
			} else if (key != null && key.compareTo("target_mode") == 0) {
				// Unknown codes leave targetMode as it was.
				final String modeStr = prefs.getString(key, "n");
				if (modeStr.compareTo("n") == 0) {
					targetMode = TARGET_NEAREST;
				} else if (modeStr.compareTo("f") == 0) {
					targetMode = TARGET_FARTHEST;
				} else if (modeStr.compareTo("r") == 0) {
					targetMode = TARGET_RANDOM;
				} else if (modeStr.compareTo("t") == 0) {
					targetMode = TARGET_TOUCH;
				} else if (modeStr.compareTo("tn") == 0) {
					targetMode = TARGET_TOUCH_OR_NEAREST;
				} else if (modeStr.compareTo("tf") == 0) {
					targetMode = TARGET_TOUCH_OR_FARTHEST;
				} else if (modeStr.compareTo("tr") == 0) {
					targetMode = TARGET_TOUCH_OR_RANDOM;
				}
			} else if (key != null && key.compareTo("use_real_time") == 0) {
				// Turning real time off falls back to the stored sky colour; turning it on sets
				// oldTime to -1 so setBackgroundOnTime assigns the sky pair for the current hour.
				useRealTime = prefs.getBoolean(key, false);
				if (!useRealTime) {
					onSharedPreferenceChanged(prefs, "sky_color");
				} else {
					oldTime = -1;
					setBackgroundOnTime();
				}
				drawFrame();
			} else if (key != null && key.compareTo("background") == 0) {
				// Scenery is decoded when selected and placed against the bottom edge using the
				// current width and height, which is why onSurfaceChanged replays this key after a
				// resize.
				final String scenery = prefs.getString(key, "none");
				if (scenery.compareTo("none") == 0) {
					backgroundScenery = null;
				} else if (scenery.compareTo("canterlot01") == 0) {
					backgroundScenery = BitmapFactory.decodeResource(getResources(), R.drawable.canterlot01);
					// Right-aligned: for a width of 1080 and an image 600 wide, X is 480.
					backgroundSceneryX = width - backgroundScenery.getWidth();
					backgroundSceneryY = height - backgroundScenery.getHeight();
				} else if (scenery.compareTo("canterlot02") == 0) {
					backgroundScenery = BitmapFactory.decodeResource(getResources(), R.drawable.canterlot_close);
					backgroundSceneryX = width - backgroundScenery.getWidth();
					backgroundSceneryY = height - backgroundScenery.getHeight();
				} else if (scenery.compareTo("cloudsdale") == 0) {
					backgroundScenery = BitmapFactory.decodeResource(getResources(), R.drawable.cloudsdale);
					// Centred: for a width of 1080 and an image 600 wide, X is (1080 - 600) / 2 =
					// 240.
					backgroundSceneryX = (width - backgroundScenery.getWidth()) / 2;
					backgroundSceneryY = height - backgroundScenery.getHeight();
				} else if (scenery.compareTo("dashsplace") == 0) {
					backgroundScenery = BitmapFactory.decodeResource(getResources(), R.drawable.dashs_place);
					backgroundSceneryX = (width - backgroundScenery.getWidth()) / 2;
					backgroundSceneryY = height - backgroundScenery.getHeight();
				} else if (scenery.compareTo("everfree_forest") == 0) {

				} else if (scenery.compareTo("manehattan") == 0) {

				} else if (scenery.compareTo("ponyville") == 0) {

				} else if (scenery.compareTo("library") == 0) {
					backgroundScenery = BitmapFactory.decodeResource(getResources(), R.drawable.twilights_place);
					backgroundSceneryX = (width - backgroundScenery.getWidth()) / 2;
					backgroundSceneryY = height - backgroundScenery.getHeight();
				} else if (scenery.compareTo("sweetappleacres") == 0) {
					backgroundScenery = BitmapFactory.decodeResource(getResources(), R.drawable.appleacers);
					backgroundSceneryX = width - backgroundScenery.getWidth();
					backgroundSceneryY = height - backgroundScenery.getHeight();
				} else if (scenery.compareTo("appleloosa") == 0) {

				}
				drawFrame();
			} else if (key != null && key.compareTo("sleep_time") == 0) {
				final String sleepTime = prefs.getString(key, "n");
				// The cleared-round count restarts so the new threshold counts from zero; "r"
				// rolls 1 to 10 rounds, and logic rolls again after each sleep.
				clearCount = 0;
				if (sleepTime.compareTo("n") == 0) {
					sleepMode = SLEEP_MODE_NEVER;
					sleepAtCount = -1;
				} else if (sleepTime.compareTo("1") == 0) {
					sleepMode = SLEEP_AFTER_EACH;
					sleepAtCount = 1;
				} else if (sleepTime.compareTo("5") == 0) {
					sleepMode = SLEEP_AFTER_FIVE;
					sleepAtCount = 5;
				} else if (sleepTime.compareTo("10") == 0) {
					sleepMode = SLEEP_AFTER_TEN;
					sleepAtCount = 10;
				} else if (sleepTime.compareTo("r") == 0) {
					sleepMode = SLEEP_AFTER_RANDOM;
					sleepAtCount = 1 + rng.nextInt(10);
				}
			} else if (key != null && key.compareTo("sleep_dur") == 0) {
				// Minutes become milliseconds, so "15" gives 60 * 15 * 1000 = 900000; "r" and "f"
				// leave sleepDuration as it is, "r" getting a new random value at each sleep
				// start.
				final String duration = prefs.getString(key, "15");
				useRandomSleepDuration = false;
				sleepForever = false;
				if (duration.compareTo("5") == 0) {
					sleepDuration = 60L * 5L * 1000L;
				} else if (duration.compareTo("10") == 0) {
					sleepDuration = 60L * 10L * 1000L;
				} else if (duration.compareTo("15") == 0) {
					sleepDuration = 60L * 15L * 1000L;
				} else if (duration.compareTo("30") == 0) {
					sleepDuration = 60L * 30L * 1000L;
				} else if (duration.compareTo("60") == 0) {
					sleepDuration = 60L * 60L * 1000L;
				} else if (duration.compareTo("r") == 0) {
					useRandomSleepDuration = true;
				} else if (duration.compareTo("f") == 0) {
					sleepForever = true;
				}
			} else if (key != null && key.compareTo("sleep_at_night") == 0) {
				sleepAtNight = prefs.getBoolean(key, false);
			} else if (key != null && key.compareTo("wake_on_shake") == 0) {
				// Registering here takes effect at once; onVisibilityChanged registers again on
				// each show and unregisters on hide.
				wakeOnShake = prefs.getBoolean(key, false);
				if (wakeOnShake) {
					sensorManager.registerListener(this, shakeSensor, SensorManager.SENSOR_DELAY_GAME);
				} else {
					sensorManager.unregisterListener(this);
				}
			} else if (key != null && key.compareTo("wake_on_touch") == 0) {
				wakeOnTouch = prefs.getBoolean(key, false);
			}
		}

		// Set the active background to show
		private final void setBackground(int background) {
			// Only the index changes; the bitmap it selects is drawn by draw if loadBackgrounds
			// has created it.
			activeBackground = background;
		}

		// Set a target position for rainbow dash to fly towards
		private final void setTarget() {
			// Turns the target's direction into a velocity of speed pixels per second and enters
			// the dashing state; a heading of angle 0 gives a velocity of (300, 0). Otherwise the
			// target is cleared and the state is left as it was.
			if (targetCloud >= 0 && targetCloud <= totalClouds) {
				// Calculate travel angle
				angle = (new Vec2D(clouds[targetCloud].posX - rainbowDash.x, clouds[targetCloud].posY - rainbowDash.y)).angle();
				velocity.x = (float)(speed * Math.cos(angle));
				velocity.y = (float)(speed * Math.sin(angle));
				facingLeft = false;
				if (angle > HALF_PI && angle < THREE_HALVES_PI) {
					angle -= Math.PI;
					facingLeft = true;
				}
				rainbowState = RAINBOW_STATE_DASHING;
			} else {
				targetCloud = -1;
			}
		}

		// Load background images and stars
		private final void loadBackgrounds() {
			// Builds the four full-screen sky bitmaps: each gradient image is tiled across the
			// width, the area below it is filled with that period's colour, and a random star
			// layer is drawn over night at full opacity and over dawn at alpha 64. Existing
			// bitmaps are reused when their size already matches.
			int i, id, j;
			// One star layer is made per call and shared by dawn and night, so both skies show the
			// same stars.
			Bitmap starOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Bitmap backgroundGrad = null;
			Canvas c = new Canvas();
			boolean madeStarOverlay = false;
			for (i = 0; i < TOTAL_BACKGROUNDS; i++) {
				if (i == BACKGROUND_DAWN) {
					id = R.drawable.dawn_grad;
				} else if (i == BACKGROUND_NIGHT) {
					id = R.drawable.night_grad;
				} else if (i == BACKGROUND_DUSK) {
					id = R.drawable.dusk_grad;
				} else {
					id = R.drawable.day_grad;
				}
				// Each pass frees the previous gradient before decoding the next, so at most one
				// is held at a time.
				if (backgroundGrad != null) backgroundGrad.recycle();
				backgroundGrad = BitmapFactory.decodeResource(getResources(), id);
				// The sky is stored as RGB_565, which has no alpha channel, so it is fully opaque.
				if (background[i] == null || (background[i] != null &&
						(width != background[i].getWidth() || height != background[i].getHeight()))) {
					background[i] = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				}
				c.setBitmap(background[i]);
				// The gradient is repeated left to right from X = 0 in steps of its own width
				// until the screen width is covered.
				for (j = 0; j < width; j += backgroundGrad.getWidth()) {
					c.drawBitmap(backgroundGrad, j, 0, null);
				}
				// Screens taller than the gradient image get a solid block of colour from the
				// gradient's bottom edge to the bottom of the screen.
				if (height > backgroundGrad.getHeight()) {
					if (i == BACKGROUND_NIGHT) {
						paint.setColor(COLOR_NIGHT);
					} else if (i == BACKGROUND_DAWN) {
						paint.setColor(COLOR_DAWN);
					} else if (i == BACKGROUND_DAY) {
						paint.setColor(COLOR_DAY);
					} else if (i == BACKGROUND_DUSK) {
						paint.setColor(COLOR_DUSK);
					}
					c.drawRect(0, backgroundGrad.getHeight(), width, height, paint);
				}
				if (i == BACKGROUND_NIGHT || i == BACKGROUND_DAWN) {
					if (!madeStarOverlay) {
						// Add stars
						madeStarOverlay = true;
						c.setBitmap(starOverlay);
						// One star per 512 pixels of screen area, so a 1080 by 1920 surface gets
						// 4050 stars.
						final int totalStars = (width * height) / 512;
						float x, y, r;
						paint.setColor(0xffffffff);
						paint.setAntiAlias(true);
						int a = paint.getAlpha();
						for (j = 0; j < totalStars; j++) {
							x = rng.nextInt(width);
							y = rng.nextInt(height);
							// Each star has a radius from 0 up to but not including MAX_STAR_SIZE
							// and a random alpha from 0 to 254.
							r = rng.nextFloat() * MAX_STAR_SIZE;
							paint.setAlpha(rng.nextInt(255));
							c.drawCircle(x, y, r, paint);
						}
						paint.setAntiAlias(false);
						paint.setAlpha(a);
						// Switches the canvas back to the sky bitmap so the star layer can be
						// drawn onto it.
						c.setBitmap(background[i]);
					}
					// Dawn gets the stars at alpha 64 as a faint trace, night at full alpha.
					if (i == BACKGROUND_DAWN) {
						paint.setAlpha(64);
					} else {
						paint.setAlpha(255);
					}
					c.drawBitmap(starOverlay, 0, 0, paint);
				}
			}
			starOverlay.recycle();
			if (backgroundGrad != null) backgroundGrad.recycle();
		}

		// Set the proper backgrounds / sky / transitions according to the time
		private final void setBackgroundOnTime() {
			// Reads the local hour and sets time, the blend amount, the sun and moon movement and
			// the active and passive sky pair.
			Calendar c = Calendar.getInstance();
			int h = c.get(Calendar.HOUR_OF_DAY);
			// The night test uses "or" because the period wraps past midnight: hours 22, 23 and 0
			// to 4.
			if (h >= NIGHT_START || h < NIGHT_END) {
				time = TIME_NIGHT;	// 10pm to 5am
			} else if (h >= DAWN_START && h < DAWN_END) {
				time = TIME_DAWN;	// 5am to 8am
			} else if (h >= DAY_START && h < DAY_END) {
				time = TIME_DAY;	// 8am to 7pm
			} else if (h >= DUSK_START && h < DUSK_END) {
				time = TIME_DUSK;	// 7pm to 10pm
			}
			// In the hour before a change of time of day, blend the sky color by the minutes (smoother transitions)
			if ((h + 1) == DAWN_START || (h + 1) == DAWN_END || (h + 1) == DAY_END || (h + 1) == DUSK_END) {
				// In hours 4, 7, 18 and 21 the blend grows with the minutes; at 18:30 it is (30 /
				// 60) * 255 = 127, drawing the dusk sky at about half strength over the day sky.
				backgroundBlend = (int)((c.get(Calendar.MINUTE) / 60.0f) * 255.0f);
			} else {
				backgroundBlend = 0;
			}
			// Check for if sun/moon should appear/reappear
			if (h == DAY_START && doRise) {
				// The sun starts off the left edge at mid-height and drifts to (64, 64). doRise is
				// armed only in the block below when time changes, so the rise happens on the
				// check 5 seconds after the switch to day.
				doRise = false;
				sunDst.left = -sunWidth;
				sunDst.right = 0;
				sunDst.top = height / 2;
				sunDst.bottom = sunDst.top + sunHeight;
				sunTargetX = 64;
				sunTargetY = 64;
			}
			// At hour 18 the sun is sent toward the right edge at mid-height, using the same doSet
			// flag that the moon uses.
			if (h == 18 && doSet) {
				doSet = false;
				sunTargetX = width;
				sunTargetY = height / 2;
			}
			// The moon rises in the same way at hour 22, starting off the left edge and drifting
			// to (64, 64).
			if (h == NIGHT_START && doRise) {
				doRise = false;
				moonPosX = -moon.getWidth();
				moonPosY = height / 2;
				moonTargetX = 64;
				moonTargetY = 64;
			}
			// At hour 4 the moon is sent toward the right edge at mid-height.
			if (h == 4 && doSet) {
				doSet = false;
				moonTargetX = width;
				moonTargetY = height / 2;
			}
			// Time has changed
			if (oldTime != time) {
				// Each period pairs its own sky as active with the next period's sky as passive,
				// so the minute blend fades toward what comes next.
				if (time == TIME_DAWN) {
					setBackground(BACKGROUND_DAWN);
					passiveBackground = BACKGROUND_DAY;
				} else if (time == TIME_DAY) {
					doRise = true;
					doSet = true;
					setBackground(BACKGROUND_DAY);
					passiveBackground = BACKGROUND_DUSK;
				} else if (time == TIME_DUSK) {
					setBackground(BACKGROUND_DUSK);
					passiveBackground = BACKGROUND_NIGHT;
				} else if (time == TIME_NIGHT) {
					doRise = true;
					doSet = true;
					setBackground(BACKGROUND_NIGHT);
					passiveBackground = BACKGROUND_DAWN;
				}
				oldTime = time;
			}
		}
		
		/**
		 * One play cloud, positioned by its centre. It slides horizontally to targetX, then stays
		 * until it is smashed and fades out.
		 */
		private final class Cloud {
			
			/**
			 * posX and posY are the centre; cloudWidth and cloudHeight follow the image of the
			 * current type.
			 */
			public int posX, posY, cloudWidth, cloudHeight;
			public boolean alive, inPlace;
			public float targetX;
			public int fadeOut, fadeRate;
			
			private int cloudType;
			
			/**
			 * Image size is read from cloudImgs for the given type, and reset starts the cloud
			 * alive, not in place and fully opaque.
			 */
			public Cloud(int x, int y, int type) {
				cloudType = type;
				posX = x;
				posY = y;
				cloudWidth = cloudImgs[cloudType].getWidth();
				cloudHeight = cloudImgs[cloudType].getHeight();
				reset();
			}
			
			public void setPos(int x, int y) {
				posX = x;
				posY = y;
			}
			
			/**
			 * A type outside the image array leaves the cloud unchanged.
			 */
			public void setType(int type) {
				if (type >= 0 && type < cloudImgs.length) {
					cloudType = type;
					cloudWidth = cloudImgs[cloudType].getWidth();
					cloudHeight = cloudImgs[cloudType].getHeight();
				}
			}
			
			/**
			 * Called for every reused cloud and for the sleeping cloud before each sleep, to start
			 * a new slide-in with full opacity.
			 */
			public void reset() {
				alive = true;
				inPlace = false;
				fadeOut = 255;
			}
			
			/**
			 * Moves 4 pixels per call toward targetX and stops once within 2 pixels. Starting at
			 * -120 with a target of 300 takes 105 moves to reach 300, and the next call sets
			 * inPlace.
			 */
			public void update(float delta) {
				if (!inPlace) {
					if (Math.abs(posX - targetX) > 2) {
						if (posX < targetX) {
							posX += CLOUD_SPEED;
						} else {
							posX -= CLOUD_SPEED;
						}
					} else {
						inPlace = true;
					}
				}
			}
			
			/**
			 * Live clouds are drawn centred on their position; dead clouds draw the smashed image,
			 * or the smashed sleeping image for the sleeping type, with alpha fadeOut, which falls
			 * by fadeRate on each call until it is no longer positive. The alpha is set on the
			 * engine's shared paint.
			 */
			public void render(Canvas c) {
				if (alive) {
					c.drawBitmap(cloudImgs[cloudType], posX - (cloudWidth / 2), posY - (cloudHeight / 2), null);
				} else {
					if (fadeOut > 0) {
						// Draw faded out cloud
						paint.setAlpha(fadeOut);
						if (cloudType == SLEEPING_CLOUD) {
							c.drawBitmap(smashedSleepingCloudImg, posX - (cloudWidth / 2), posY - (cloudHeight / 2), paint);
						} else {
							c.drawBitmap(smashedCloudImg, posX - (cloudWidth / 2), posY - (cloudHeight / 2), paint);
						}
						// With a fadeRate of 51, fadeOut goes 255, 204, 153, 102, 51, 0, so five
						// faded draws happen before the cloud disappears.
						fadeOut -= fadeRate;
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Do nothing
		}

		/**
		 * Only reacts while the sprite is asleep, taking at most one sample per 100 ms. For
		 * example, a change of 30 in the summed readings over 100 ms gives 30 / 100 * 10000 =
		 * 3000, above the threshold, and wakes the sprite at once.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (rainbowState == RAINBOW_STATE_SLEEPING && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				long curTime = System.currentTimeMillis();
				if (curTime - lastSensorTime > 100) {
					long diffTime = (curTime - lastSensorTime);
					lastSensorTime = curTime;
					float x = event.values[0];
					float y = event.values[1];
					float z = event.values[2];
					shakeSpeed = Math.abs(x + y + z - oldX - oldY - oldZ) / diffTime * 10000;
					if (shakeSpeed > SHAKE_THRESHOLD) {
						rainbowState = RAINBOW_STATE_WAKE_UP;
						drawFrame();
					}
					// The readings are stored even when the sprite wakes, so the next comparison
					// starts from the latest sample.
					oldX = x;
					oldY = y;
					oldZ = z;
				}
			}
		}
	}
}
