/*
 * Tests the Manager and Transformation classes with the app's real drawables under Robolectric's
 * native graphics. Each test builds its own Manager and sets zoom, surface size or style ids. It
 * then reads private layers through reflection: which art set loaded and at what size, whether the
 * clock stops, where the background's matrix puts the picture's corners, and the order and tint in
 * which a Transformation tree paints. The `images` helper is package-visible, and WallpaperTest
 * imports it to count a layer's bitmaps.
 */
package com.drarevio.analogclockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The Manager on the app's own resources: art sets, layers, the trial limit, the background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManagerTest {
	/**
	 * The Manager receives these resources, and `art` decodes from them, so the reference bitmaps
	 * come from the same drawables the layers use.
	 */
	private final Resources mResources = RuntimeEnvironment.getApplication().getResources();

	static List<Image> images(Transformation transformation) {
		// `mImages` is private, so reflection is the only way to read it; the list is returned as
		// the layer holds it, not as a copy.
		return ReflectionHelpers.getField(transformation, "mImages");
	}

	/**
	 * Checks the layer's image count and the first bitmap's width, which may be off by 1 px
	 * because scaling truncates. It also checks that the bitmap is not recycled, since a freed
	 * bitmap left in the list would still pass the count.
	 */
	private static void assertLoaded(Transformation layer, int count, int size) {
		List<Image> images = images(layer);
		assertEquals(count, images.size());
		assertEquals(size, images.get(0).mBitmap.getWidth(), 1);
		assertFalse(images.get(0).mBitmap.isRecycled());
	}

	/**
	 * Decodes with `inScaled` off so the screen density doesn't resize the drawable, then scales
	 * by the factor the Manager should use; `sameAs` then compares pixel for pixel. For example,
	 * 900x600 gives dim 300 and a scaling of 300/256, about 1.17.
	 */
	private Bitmap art(String name, String suffix, float scaling) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(mResources,
				mResources.getIdentifier(name + suffix, "drawable", "com.drarevio.analogclockfree"), options);
		return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaling),
				(int) (bitmap.getHeight() * scaling), true);
	}

	@Test
	public void loadsEveryLayerFromTheArtSetThatTheSurfaceAndZoomPick() {
		// At zoom 5 the clock is half the smaller side: 128, 300, 500 and 800 px pick the 128,
		// 256, 512 and 1024 sets; the first at scaling 1, which keeps the decoded art.
		int[][] surfaces = {{256, 600}, {900, 600}, {1000, 1200}, {2000, 1600}};
		// The suffixes run in the same order as `surfaces`: `_8` is the 128 set and the empty
		// suffix is the 1024 set.
		String[] suffixes = {"_8", "_4", "_2", ""};
		String[] weekDays = {"mo", "tu", "wd", "th", "fr", "sa", "su"};
		for (int set = 0; set < 4; set++) {
			Manager manager = new Manager(new Transformation(), mResources, true);
			manager.setZoom(5);
			manager.onSurfaceChanged(surfaces[set][0], surfaces[set][1]);
			// The version counts down as the set grows: 3 for the 128 set and 0 for the 1024 set.
			assertEquals(3 - set, manager.mScaleVersion);
			int dim = Math.min(surfaces[set][0], surfaces[set][1]) / 2;
			// The base size of set n is 128 shifted left by n. For 2000x1600, dim is 800 and the
			// base is 1024, giving a scaling of about 0.78.
			float scaling = dim / (128f * (1 << set));

			// Border and face have two styles, the hands four, and scale and numbers six, hence
			// the `id < 2` and `id < 4` gates.
			for (int id = 0; id < 6; id++) {
				if (id < 2) {
					manager.setBorderId(id);
					assertLoaded(manager.mTBorder, 1, dim);
					manager.setClockFaceId(id);
					assertLoaded(manager.mTClockFace, 1, dim);
				}
				if (id < 4) {
					manager.setHourHandId(id);
					assertLoaded(manager.mHourHand.mTransformation, 1, dim);
					// Only the hour hand has a shadow layer checked here.
					assertLoaded(manager.mHourHand.mTransformationShadow, 1, dim);
					manager.setMinuteHandId(id);
					assertLoaded(manager.mMinuteHand.mTransformation, 1, dim);
					manager.setSecondHandId(id);
					assertLoaded(manager.mSecondHand.mTransformation, 1, dim);
				}
				manager.setScaleId(id);
				assertLoaded(manager.mTScale, 1, dim);
				manager.setScaleNumberId(id);
				assertLoaded(manager.mTScaleNumber, 1, dim);
			}
			// These three layers have no setter; the surface change alone loads them at the clock
			// size.
			assertLoaded(manager.mTShadow, 1, dim);
			assertLoaded(manager.mTReflection, 1, dim);
			assertLoaded(manager.mTMove, 1, dim);

			// Date tiles: the tile, the day's own art, the tile's shadow.
			for (int day = 0; day < 31; day++) {
				manager.setDayId(day);
				// Each tile is an eighth of the clock, so an 800 px clock gives 100 px tiles.
				assertLoaded(manager.mTDay, 3, dim / 8);
				// Day ids start at 0, so id 0 must show the art for day 1.
				assertTrue(images(manager.mTDay).get(1).mBitmap
						.sameAs(art("day" + (day + 1), suffixes[set], scaling)));
			}
			for (int day = 0; day < 7; day++) {
				manager.setWeekDayId(day);
				assertLoaded(manager.mTWeekDay, 3, dim / 8);
				assertTrue(images(manager.mTWeekDay).get(1).mBitmap
						.sameAs(art(weekDays[day], suffixes[set], scaling)));
			}

			// Style -1 draws nothing.
			manager.setBorderId(-1);
			manager.setScaleNumberId(-1);
			assertTrue(images(manager.mTBorder).isEmpty());
			assertTrue(images(manager.mTScaleNumber).isEmpty());
		}
	}

	@Test
	public void theClockStopsTwelveHoursAfterTheLastStart() {
		Manager manager = new Manager(new Transformation(), mResources, false);
		// A second of -1 makes a stopped hand read -1 × 6 = -6 degrees, which no live second from
		// 0 to 59 produces.
		manager.mSecondHand.setSecond(-1);
		// `mStartTimeInMs` is static and shared by every Manager. 43,200,000 ms is 12 hours, so
		// the start lies exactly at the limit.
		Manager.mStartTimeInMs = System.currentTimeMillis() - 43200000L;
		manager.update(false);
		assertEquals(-6f, manager.mSecondHand.mTransformation.getRotation(), 0f);
		// The day id keeps -1, so the stopped update did not read the date.
		assertEquals(-1, manager.mDayId);

		// Restarting also stops the static start time from leaking into later tests.
		Manager.resetStartTime();
		manager.update(false);
		assertNotEquals(-6f, manager.mSecondHand.mTransformation.getRotation(), 0f);
		assertNotEquals(-1, manager.mDayId);
	}

	private static float[] corners(Manager manager) {
		Transformation background = ReflectionHelpers.getField(manager, "mTBackground");
		float[] points = {0, 0, 100, 50};
		// Maps the picture's top-left and bottom-right corners, returned as x0, y0, x1, y1.
		background.getWorldMat(new Matrix(), true).mapPoints(points);
		return points;
	}

	@Test
	public void theBackgroundIsTurnedByItsOrientationAndCoversTheSurface() {
		Manager manager = new Manager(new Transformation(), mResources, false);
		manager.onSurfaceChanged(320, 470);
		manager.mNewBmpBackground = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		// Corners (0,0) and (100,50) of the picture on the surface, centred on (0,0). Upright the
		// height decides: 470/50; turned by 90 or 270 degrees the width: 320/50.
		float[][] expected = {
				{-470, -235, 470, 235},
				{160, -320, -160, 320},
				{470, 235, -470, -235},
				{-160, 320, 160, -320}};
		for (int turn = 0; turn < 4; turn++) {
			manager.mBackgroundOrientation = turn * 90;
			// Without this flag, `update` would not rebuild the background transform from the new
			// bitmap.
			manager.mResetBackground = true;
			manager.update(false);
			// Upright, 470/50 gives a scale of 9.4 and a 940x470 picture, so ±470 and ±235.
			// Turned, 320/50 gives 6.4 and 640x320, so ±320 and ±160 with the axes swapped.
			float[] points = corners(manager);
			for (int i = 0; i < 4; i++)
				assertEquals("orientation " + turn * 90, expected[turn][i], points[i], 0.01f);
		}
	}

	/**
	 * A 1x1 bitmap of one colour, so a single pixel read shows which layer painted there and with
	 * what tint.
	 */
	private static Transformation dot(int color) {
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		Transformation transformation = new Transformation();
		transformation.addImage(new Image(bitmap));
		return transformation;
	}

	@Test
	public void aLaterChildDrawsThroughItsParentAndLeavesTheParentsTint() {
		Bitmap frame = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		Transformation parent = new Transformation();
		parent.setTranslation(10, 20);
		// This first draw builds the parent's matrix while it has no children.
		parent.draw(canvas, new Paint(), new Matrix(), false);

		// Added after the parent's matrix was built: the child still takes the parent's place.
		parent.addTransformation(dot(0xffff0000));
		// Added while disabled, then enabled.
		Transformation late = dot(0xffff0000);
		// Relative to the parent at (10, 20), this dot lands at (15, 20).
		late.setTranslation(5, 0);
		late.setEnabled(false);
		parent.addTransformation(late);
		late.setEnabled(true);
		// The parent's own image, drawn after a child with its own tint, keeps the parent's tint.
		Transformation tinted = dot(0xff000000);
		tinted.setTranslation(0, 5);
		// The black dot with green added reads as pure green at (10, 25).
		tinted.mPaintColorAdd = 0xff00ff00;
		parent.addTransformation(tinted);
		Bitmap white = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		white.eraseColor(0xffffffff);
		parent.addImage(new Image(white));
		parent.mPaintColor = 0xffffff00;
		Paint paint = new Paint();
		parent.draw(canvas, paint, new Matrix(), false);

		// The untranslated red child and the parent's white image share (10, 20). Yellow there
		// shows the parent's image is painted last, with the parent's colour rather than the last
		// child's green.
		assertEquals(0xffffff00, frame.getPixel(10, 20));
		assertEquals(0xffff0000, frame.getPixel(15, 20));
		assertEquals(0xff00ff00, frame.getPixel(10, 25));
		// No layer covers (0, 0), so it stays fully transparent.
		assertEquals(0, frame.getPixel(0, 0));
	}
}
