/*
 * Tests the wallpaper engine as WallpaperHost attaches, shows and touches it on a 320x470 surface.
 * Frames run by advancing the main looper. The tests then read the engine's Manager and paint
 * through reflection and check pixels from the rendered frame. `manager` and `frames` are
 * package-visible helpers that SettingsTest uses too.
 */
package com.drarevio.analogclockfree;

import static com.drarevio.analogclockfree.ManagerTest.images;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.drarevio.analogclockfree.host.WallpaperHost;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 4 and 5: the wallpaper as the system starts it, on Robolectric's 320x470 display. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	private WpService mService;
	private WallpaperHost mHost;

	@Before
	public void startService() {
		// Each test gets a new service; screens attached through `mHost` share it.
		mService = Robolectric.buildService(WpService.class).create().get();
		mHost = new WallpaperHost(mService);
	}

	static Manager manager(WallpaperHost.Screen screen) {
		return ReflectionHelpers.getField(screen.mEngine, "mManager");
	}

	static void frames(long ms) {
		// Runs every main-looper task due within `ms` of fake time, including the frames the
		// engine posts for itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Takes x, y pairs; the pointer ids follow the pair order, so the second pair is pointer 1. An
	 * odd trailing value is dropped.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The down time and event time are both now, so every event looks like a fresh gesture to
		// the receiver.
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The angle at the time before or after the frame, whichever the frame saw. */
	private static void assertAngle(float before, float after, float actual) {
		// The clock may tick between reading `before` and `after`, so either time's angle is
		// accepted.
		assertTrue("angle " + actual + " not " + before + " or " + after,
				actual == before || actual == after);
	}

	@Test
	public void showsTheClockAtTheCurrentTimeAndFadesIn() throws Exception {
		WallpaperHost.Screen screen = mHost.attach(false);
		screen.show(true);
		frames(100);
		Date before = new Date();
		frames(2);
		Date after = new Date();

		Manager manager = manager(screen);
		// Hours are not reduced modulo 12, so 15:20 expects 15 × 30 + 20 × 0.5 = 460.
		assertAngle(before.getHours() * 30 + before.getMinutes() * 0.5f,
				after.getHours() * 30 + after.getMinutes() * 0.5f,
				manager.mHourHand.mTransformation.getRotation());
		assertAngle(before.getMinutes() * 6, after.getMinutes() * 6,
				manager.mMinuteHand.mTransformation.getRotation());
		assertAngle(before.getSeconds() * 6, after.getSeconds() * 6,
				manager.mSecondHand.mTransformation.getRotation());

		Calendar today = Calendar.getInstance();
		// Day ids start at 0, so the 1st of the month is 0.
		assertEquals(today.get(Calendar.DAY_OF_MONTH) - 1, manager.mDayId);
		// Calendar counts Sunday as 1, so Sunday becomes (1 + 5) % 7 = 6 and Monday becomes 0,
		// matching the Monday-first order in ManagerTest.
		assertEquals((today.get(Calendar.DAY_OF_WEEK) + 5) % 7, manager.mWeekDayId);
		assertEquals(3, images(manager.mTDay).size());
		assertEquals(3, images(manager.mTWeekDay).size());

		// 320x470 at the default zoom 5 gives a 160 px clock from the 128 set.
		assertEquals(3, manager.mScaleVersion);
		Paint paint = ReflectionHelpers.getField(screen.mEngine, "mPaint");
		// After 100 ms the fade has reached full alpha.
		assertEquals(255, paint.getAlpha());

		// The frame shows the flat case over the green house, the metal face at the centre.
		Bitmap frame = screen.frame();
		assertEquals(0xff3c8c3c, frame.getPixel(5, 5));
		// The centre is (160, 235) and the clock's radius is 80 px. A point 90 px up is outside
		// the clock; one 78 px up is inside.
		assertEquals(0xff3c8c3c, frame.getPixel(160, 235 - 90));
		assertNotEquals(0xff3c8c3c, frame.getPixel(160, 235 - 78));
		// The point (100, 255) is about 63 px from the centre, so it lies on the face.
		assertNotEquals(0xff3c8c3c, frame.getPixel(160 - 60, 235 + 20));
	}

	@Test
	public void transparencyFadesInTo150() throws Exception {
		WallpaperHost.Screen screen = mHost.attach(false);
		screen.show(true);
		// The change comes after `show`, so the fade ends at the new target of 150.
		mService.getSharedPreferences(WpService.SHARED_PREFS_NAME, 0).edit()
				.putBoolean("transparency", true).commit();
		frames(100);
		Paint paint = ReflectionHelpers.getField(screen.mEngine, "mPaint");
		assertEquals(150, paint.getAlpha());
	}

	@Test
	public void hiddenRealWallpaperDrawsAHidingFrameAndStops() throws Exception {
		WallpaperHost.Screen screen = mHost.attach(false);
		screen.show(true);
		frames(20);
		assertTrue(manager(screen).mTClock.isEnabled());

		screen.show(false);
		// Hiding alone disables the clock layer; no further frames are run to cause it.
		assertFalse(manager(screen).mTClock.isEnabled());
		Handler handler = ReflectionHelpers.getField(screen.mEngine, "mHandler");
		// No render callback is left queued, so the engine draws no more frames while hidden.
		assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(screen.mEngine, "mRenderer")));
	}

	@Test
	public void previewDragsAndPinchesTheClockAndCommitsOnLift() throws Exception {
		WallpaperHost.Screen screen = mHost.attach(true);
		screen.show(true);
		Manager manager = manager(screen);

		screen.touch(touch(MotionEvent.ACTION_DOWN, 100, 100));
		screen.touch(touch(MotionEvent.ACTION_MOVE, 130, 90));
		// A move of (+30, -10) from the down point becomes the offset directly.
		assertEquals(30f, manager.getOffset()[0], 0f);
		assertEquals(-10f, manager.getOffset()[1], 0f);
		// Kept within half the 320x470 surface.
		screen.touch(touch(MotionEvent.ACTION_MOVE, 900, 90));
		// The 800 px move is clamped to 160, half the surface width.
		assertEquals(160f, manager.getOffset()[0], 0f);

		// A second finger 32 px away, then spread to 64 px: 10% of the width, one zoom step.
		screen.touch(touch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 100, 132, 100));
		screen.touch(touch(MotionEvent.ACTION_MOVE, 100, 100, 164, 100));
		assertEquals(2, manager.mScaleVersion);
		// Lifting the second finger commits zoom, offset and file together; the y offset keeps its
		// -10 from the drag.
		screen.touch(touch(MotionEvent.ACTION_POINTER_2_UP, 100, 100, 164, 100));

		Context context = mService;
		assertEquals("6", context.getSharedPreferences("wallpapersettings", 0).getString("zoom", ""));
		assertEquals(160, context.getSharedPreferences("wallpapersettings", 0).getInt("offsetX", 0));
		int[] saved = new int[19];
		assertTrue(DeSerializer.read(context, "wpsav.dat", new String[1], 1, saved, 19));
		assertEquals(6, saved[0]);
		// Indexes 17 and 18 of the saved ints hold the x and y offsets.
		assertEquals(160, saved[17]);
		assertEquals(-10, saved[18]);
	}

	@Test
	public void realWallpaperIgnoresTouches() throws Exception {
		WallpaperHost.Screen screen = mHost.attach(false);
		screen.show(true);
		screen.touch(touch(MotionEvent.ACTION_DOWN, 100, 100));
		screen.touch(touch(MotionEvent.ACTION_MOVE, 130, 90));
		screen.touch(touch(MotionEvent.ACTION_UP, 130, 90));
		assertEquals(0f, manager(screen).getOffset()[0], 0f);
		// Nothing was committed, so the key was never written.
		assertFalse(mService.getSharedPreferences("wallpapersettings", 0).contains("offsetX"));
	}

	@Test
	public void previewFreesTheRealEnginesBitmapsUntilItIsShownAgain() throws Exception {
		WallpaperHost.Screen real = mHost.attach(false);
		real.show(true);
		frames(20);
		Manager realManager = manager(real);
		assertEquals(1, images(realManager.mTBorder).size());
		// The real engine holds no move-layer image; only the preview loads one.
		assertTrue(images(realManager.mTMove).isEmpty());

		real.show(false);
		WallpaperHost.Screen preview = mHost.attach(true);
		preview.show(true);
		// Showing the preview frees the hidden real engine's layer bitmaps.
		assertTrue(images(realManager.mTBorder).isEmpty());
		assertTrue(images(realManager.mTClockFace).isEmpty());
		assertEquals(1, images(manager(preview).mTMove).size());

		preview.show(false);
		mHost.detach(preview);
		real.show(true);
		assertEquals(1, images(realManager.mTBorder).size());
		assertEquals(1, images(realManager.mTClockFace).size());
		// Once the preview is gone and the real engine is shown, its layers are loaded again,
		// still without the move layer.
		assertTrue(images(realManager.mTMove).isEmpty());
	}
}
