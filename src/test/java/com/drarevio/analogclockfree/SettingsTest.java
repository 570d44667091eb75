/*
 * Tests the settings path through the running wallpaper: SharedPreferences edits and
 * WpPreferenceActivity choices go to WpService, which applies them to the engine's Manager and
 * saves them to wpsav.dat through DeSerializer. Before each test, a fresh service attaches a real,
 * non-preview screen and shows it; only then are the preferences fetched. `startAgain` builds a
 * new service over the same preferences and files, so a test can check what a later start
 * restores. Gallery pictures come from rows inserted into the test's MediaStore, or from a cursor
 * that the test controls.
 */
package com.drarevio.analogclockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.MediaStore;

import com.drarevio.analogclockfree.host.WallpaperHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2, 3 and 6: the settings screen, the settings as the wallpaper applies and keeps them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	private WpService mService;
	private WallpaperHost.Screen mScreen;
	private SharedPreferences mPrefs;

	@Before
	public void startWallpaper() throws Exception {
		// `startAgain` must run first, because it creates the service whose preferences are read
		// below.
		startAgain();
		mScreen.show(true);
		mPrefs = mService.getSharedPreferences(WpService.SHARED_PREFS_NAME, 0);
	}

	private Manager manager() {
		// The Manager is read through the engine each time, because `startAgain` replaces the
		// engine.
		return WallpaperTest.manager(mScreen);
	}

	private int[] saved(String[] uri) {
		// Holds one string, written into `uri[0]`, and 19 ints. A failed or short read fails the
		// test here, not later at an index.
		int[] data = new int[19];
		assertTrue(DeSerializer.read(mService, "wpsav.dat", uri, 1, data, 19));
		return data;
	}

	/** A picture in the host's MediaStore, as the gallery hands it over. */
	private Uri galleryImage(int width, int height, int orientation) throws Exception {
		// The orientation column is what `theBackgroundIsTheBundledPictureNoneOrAGalleryImage`
		// expects to find again on the Manager.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "picture.png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);
		Uri uri = mService.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// A real PNG is written behind the row, so the loader has something to decode.
		try (OutputStream out = mService.getContentResolver().openOutputStream(uri)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return uri;
	}

	private WpPreferenceActivity openSettings() {
		// `setup` runs the activity through create, start and resume, so the preference screen
		// exists before `findPreference` is called.
		return Robolectric.buildActivity(WpPreferenceActivity.class).setup().get();
	}

	/** Opens the list's own dialog, as a tap on the item does; the caller then taps a choice. */
	private static ShadowAlertDialog listDialog(WpPreferenceActivity activity, String key) {
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
		// Runs the queued main-looper work so the dialog is shown before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
	}

	private static void choose(WpPreferenceActivity activity, String key, String value) {
		ListPreference list = (ListPreference) activity.findPreference(key);
		// The click uses the value's index in the entry values, so the chosen item is found by
		// value, not by label.
		listDialog(activity, key).clickOnItem(list.findIndexOfValue(value));
		// The dialog hands its choice over when it is dismissed.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Manager startAgain() throws Exception {
		// The application's preferences and files outlive the old service, so the new one starts
		// from what the old one stored.
		mService = Robolectric.buildService(WpService.class).create().get();
		// `false` attaches the real wallpaper, not the preview.
		mScreen = new WallpaperHost(mService).attach(false);
		return manager();
	}

	private int[] clockStyle() {
		Manager manager = manager();
		// Collected into one array so a single string comparison covers all nine values.
		return new int[] {manager.mClockFaceId, manager.mHourHandId, manager.mMinuteHandId,
				manager.mSecondHandId, manager.mScaleId, manager.mScaleNumberId, manager.mBorderId,
				(int) ReflectionHelpers.getField(mService, "mZoom"),
				(int) ReflectionHelpers.getField(mService, "mTransparency")};
	}

	@Test
	public void theScreenListsTheSettingsAndAPresetWritesItsValues() {
		// The screen's first opening stores its defaults, which are the clock's own.
		String before = Arrays.toString(clockStyle());
		WpPreferenceActivity activity = openSettings();
		// The opening stores defaults equal to the running style, so the Manager sees no change.
		assertEquals(before, Arrays.toString(clockStyle()));
		for (String key : new String[] {"presets", "choosedefaultimage", "zoom", "clockface",
				"hourminutehand", "secondhand", "scale", "scalenumber", "watchcase"})
			assertTrue(key, activity.findPreference(key) instanceof ListPreference);
		for (String key : new String[] {"shadow", "dayofweek", "dayofmonth", "gloss", "transparency"})
			assertTrue(key, activity.findPreference(key) instanceof CheckBoxPreference);
		assertNotNull(activity.findPreference("choosegalleryimage"));
		assertNotNull(activity.findPreference("refreshlicense"));

		// Chosen twice with a change between, the preset is applied again.
		choose(activity, "presets", "Station Clock");
		mPrefs.edit().putString("zoom", "9").commit();
		choose(activity, "presets", "Station Clock");
		assertEquals("None", mPrefs.getString("presets", ""));
		assertEquals("4", mPrefs.getString("zoom", ""));
		Manager manager = manager();
		assertEquals(4, (int) ReflectionHelpers.getField(mService, "mZoom"));
		assertEquals(0, manager.mClockFaceId);
		assertEquals(1, manager.mHourHandId);
		assertEquals(1, manager.mSecondHandId);
		assertEquals(4, manager.mScaleId);
		assertEquals(-1, manager.mScaleNumberId);
		assertEquals(-1, manager.mBorderId);
		assertEquals(0xFFaa0000, (int) manager.mSecondHand.mTransformation.mPaintColorAdd);
		// The preset also sets the clock's offset to (130, 200).
		assertEquals(130f, manager.getOffset()[0], 0f);
		assertEquals(200f, manager.getOffset()[1], 0f);

		// The lists show the preset's values, so the ones they held before count as changes.
		choose(activity, "zoom", "5");
		// "Metal" maps to face id 1, as checked below.
		choose(activity, "clockface", "Metal");
		assertEquals("5", mPrefs.getString("zoom", ""));
		assertEquals("Metal", mPrefs.getString("clockface", ""));
		assertEquals(5, (int) ReflectionHelpers.getField(mService, "mZoom"));
		assertEquals(1, manager().mClockFaceId);
	}

	@Test
	public void theImageItemsClearTheirValueAndStoreTheChoice() throws Exception {
		WpPreferenceActivity activity = openSettings();
		choose(activity, "choosedefaultimage", "Green House");
		assertEquals("Green House", mPrefs.getString("choosedefaultimage", ""));
		mPrefs.edit().putString("choosegalleryimage", "content://media/external/images/media/7").commit();
		// The click clears the stored value to "" before the gallery opens, so the returned
		// picture is always written as new.
		activity.findPreference("choosegalleryimage").performClick(activity.getPreferenceScreen());
		assertEquals("", mPrefs.getString("choosegalleryimage", null));
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
		// The activity uses request code 1 for the picker; the result must come back with it.
		assertEquals(1, picker.requestCode);

		Uri uri = galleryImage(64, 64, 0);
		// The picked URI reaches both the preferences and the service's private
		// `mBmpBackgroundUri`.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(uri.toString(), mPrefs.getString("choosegalleryimage", ""));
		assertEquals(uri.toString(), ReflectionHelpers.getField(mService, "mBmpBackgroundUri"));

		// The same bundled picture chosen again replaces the gallery image.
		ShadowAlertDialog dialog = listDialog(activity, "choosedefaultimage");
		// Opening the list clears its value, which is why picking the same name again counts as a
		// change.
		assertEquals("", mPrefs.getString("choosedefaultimage", null));
		dialog.clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Green House", mPrefs.getString("choosedefaultimage", ""));
		// 800 px is the width of the bundled picture, so it has replaced the gallery image.
		assertEquals(800, manager().mNewBmpBackground.getWidth());
	}

	@Test
	public void everyChangeReachesTheManagerAndIsSavedForTheNextStart() throws Exception {
		// All keys go in one commit; the service's handling of it must still save every value.
		mPrefs.edit().putString("zoom", "3").putString("clockface", "Gradient")
				.putInt("clockfacecolor", 0xff112233).putString("hourminutehand", "Antique")
				.putInt("hourminutehandcolor", 0xff445566).putString("secondhand", "None")
				.putInt("secondhandcolor", 0xff778899).putString("scale", "Bar Hour")
				.putInt("scalecolor", 0xff010203).putString("scalenumber", "Cursive")
				.putInt("scalenumbercolor", 0xff040506).putString("watchcase", "3D")
				.putBoolean("shadow", false).putBoolean("dayofweek", false)
				.putBoolean("dayofmonth", false).putBoolean("gloss", false)
				.putBoolean("transparency", true).putInt("offsetX", 20).putInt("offsetY", -30)
				.putString("choosedefaultimage", "None").commit();
		int[] expected = {3, 0, 0xff112233, 1, 3, 0xff445566, -1, 0xff778899, 5, 0xff010203, 4,
				0xff040506, 0, 0, 0, 0, 0, 20, -30};
		// The string slot gets "None", the default image name.
		String[] uri = new String[1];
		assertEquals(Arrays.toString(expected), Arrays.toString(saved(uri)));
		assertEquals("None", uri[0]);

		Manager manager = manager();
		// The first pass checks the live Manager; the second checks one rebuilt from the saved
		// file by a new service.
		for (int restart = 0; restart < 2; restart++) {
			// 320 px at zoom 3 is a 96 px clock: the 128 set.
			assertEquals(3, manager.mScaleVersion);
			// The names map to ids this way: "Gradient" is face 0, "Antique" is hands 3, "None" is
			// second hand -1, "Bar Hour" is scale 5, "Cursive" is numbers 4 and "3D" is case 0.
			assertEquals(0, manager.mClockFaceId);
			assertEquals(0xff112233, (int) manager.mTClockFace.mPaintColorAdd);
			assertEquals(3, manager.mHourHandId);
			assertEquals(3, manager.mMinuteHandId);
			assertEquals(0xff445566, (int) manager.mMinuteHand.mTransformation.mPaintColorAdd);
			assertEquals(-1, manager.mSecondHandId);
			assertEquals(5, manager.mScaleId);
			assertEquals(0xff010203, (int) manager.mTScale.mPaintColorAdd);
			assertEquals(4, manager.mScaleNumberId);
			assertEquals(0xff040506, (int) manager.mTScaleNumber.mPaintColorAdd);
			assertEquals(0, manager.mBorderId);
			assertFalse(manager.mTShadow.isEnabled());
			assertFalse(manager.mTWeekDay.isEnabled());
			assertFalse(manager.mTDay.isEnabled());
			assertFalse(manager.mTReflection.isEnabled());
			assertEquals(20f, manager.getOffset()[0], 0f);
			assertEquals(-30f, manager.getOffset()[1], 0f);
			manager = startAgain();
		}
	}

	@Test
	public void namesMapToStyleIdsAndAnUnknownNameKeepsThePreviousId() {
		WpPreferenceActivity activity = openSettings();
		// The ids follow the order of each list's entry values; `names.length` is asserted against
		// them.
		Object[][] styles = {
				{"clockface", new int[] {-1, 0, 1}},
				{"hourminutehand", new int[] {0, 1, 2, 3}},
				{"secondhand", new int[] {-1, 0, 1, 2}},
				{"scale", new int[] {0, 1, 2, 3, 4, 5}},
				{"scalenumber", new int[] {0, 1, 2, 3, 4, 5, -1}},
				{"watchcase", new int[] {-1, 0, 1}}};
		String[] fields = {"mClockFaceId", "mHourHandId", "mSecondHandId", "mScaleId", "mScaleNumberId", "mBorderId"};
		for (int i = 0; i < styles.length; i++) {
			String key = (String) styles[i][0];
			CharSequence[] names = ((ListPreference) activity.findPreference(key)).getEntryValues();
			int[] ids = (int[]) styles[i][1];
			assertEquals(key, ids.length, names.length);
			for (int n = 0; n < names.length; n++) {
				mPrefs.edit().putString(key, names[n].toString()).commit();
				// Each write is committed, and the Manager's id is read right after, through
				// reflection by field name.
				assertEquals(key + " " + names[n], ids[n], (int) ReflectionHelpers.getField(manager(), fields[i]));
			}
			mPrefs.edit().putString(key, "Unknown").commit();
			// An unknown name must leave the id from the last valid entry, for example -1 for
			// "scalenumber".
			assertEquals(key, ids[ids.length - 1], (int) ReflectionHelpers.getField(manager(), fields[i]));
		}
		CharSequence[] zooms = ((ListPreference) activity.findPreference("zoom")).getEntryValues();
		for (int n = 0; n < zooms.length; n++) {
			mPrefs.edit().putString("zoom", zooms[n].toString()).commit();
			// The zoom entries map to zooms 1, 2, 3 and so on, in list order.
			assertEquals(n + 1, (int) ReflectionHelpers.getField(mService, "mZoom"));
		}
	}

	@Test
	public void aShortOrMissingSettingsFileLeavesTheDefaults() throws Exception {
		// A missing file reads as false and leaves the arrays untouched.
		assertFalse(DeSerializer.read(mService, "missing.dat", new String[1], 1, new int[19], 19));
		// Writes a string and only two ints, well short of the 19 that `read` expects.
		try (ObjectOutputStream out = new ObjectOutputStream(mService.openFileOutput("wpsav.dat", 0))) {
			out.writeUTF("None");
			out.writeInt(9);
			out.writeInt(0);
		}
		int[] data = new int[19];
		assertFalse(DeSerializer.read(mService, "wpsav.dat", new String[1], 1, data, 19));
		// With the short file, the new service keeps its defaults: face 1, case 1, zoom 5.
		Manager manager = startAgain();
		assertEquals(1, manager.mClockFaceId);
		assertEquals(1, manager.mBorderId);
		assertEquals(5, (int) ReflectionHelpers.getField(mService, "mZoom"));
	}

	@Test
	public void theBackgroundIsTheBundledPictureNoneOrAGalleryImage() throws Exception {
		mPrefs.edit().putString("choosedefaultimage", "Green House").commit();
		assertEquals(800, manager().mNewBmpBackground.getWidth());
		// The pixel value at the picture's centre shows the bundled picture itself was decoded.
		assertEquals(0xff3c8c3c, manager().mNewBmpBackground.getPixel(400, 300));
		mPrefs.edit().putString("choosedefaultimage", "None").commit();
		// "None" leaves the Manager with no background bitmap at all.
		assertNull(manager().mNewBmpBackground);

		// 1600x1200 on 320x470 is decoded at half size, then turned and scaled by the Manager.
		Uri uri = galleryImage(1600, 1200, 90);
		mPrefs.edit().putString("choosegalleryimage", uri.toString()).commit();
		assertEquals(800, manager().mNewBmpBackground.getWidth());
		// The row's orientation of 90 is passed to the Manager unchanged.
		assertEquals(90, manager().mBackgroundOrientation);
		String[] saved = new String[1];
		saved(saved);
		assertEquals(uri.toString(), saved[0]);

		// At the next start the saved image loads in the background. That thread may read the
		// surface's size before the engine's first layout has set it, and then decodes it whole.
		Manager manager = startAgain();
		// Polls for up to 100 × 50 ms = 5 s while the loader thread decodes.
		for (int wait = 0; wait < 100 && manager.mNewBmpBackground == null; wait++)
			Thread.sleep(50);
		// Both outcomes keep the 4:3 shape, 800x600 or 1600x1200, so the assertion holds whichever
		// size the thread read.
		assertEquals(3 * manager.mNewBmpBackground.getWidth(), 4 * manager.mNewBmpBackground.getHeight());
		assertEquals(90, manager.mBackgroundOrientation);
	}

	@Test
	public void aGalleryImageThatNeverResolvesIsClearedAndSaved() throws Exception {
		// This URI has no row in the resolver, so the picture never resolves.
		DeSerializer.write(mService, "wpsav.dat", new String[] {"content://media/external/images/media/99"},
				1, new int[] {5, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 1, 1, 1, 1, 1, 0, 0}, 19);
		startAgain();
		// The loader tries for about 30 seconds.
		for (int wait = 0; wait < 45 && !"".equals(ReflectionHelpers.getField(mService, "mBmpBackgroundUri")); wait++)
			Thread.sleep(1000);
		// The "unread" sentinel means an empty string can only have come from the file.
		String[] uri = {"unread"};
		saved(uri);
		assertEquals("", uri[0]);
	}

	@Test
	public void aSavedPictureThatGetsItsPathLateLoadsAfterItsPreviewClosed() throws Exception {
		// The service is built before the host, because the cursor must be registered on this
		// service's resolver before any engine starts a loader.
		DeSerializer.write(mService, "wpsav.dat", new String[] {"content://pictures/1"},
				1, new int[] {5, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 1, 1, 1, 1, 1, 0, 0}, 19);
		mService = Robolectric.buildService(WpService.class).create().get();
		// The picture's row has no file path until the test gives it one.
		String[] path = {null};
		// Any query for this URI returns the one-row cursor, whose path column reads `path[0]`.
		shadowOf(mService.getContentResolver()).setCursor(Uri.parse("content://pictures/1"), new BaseCursor() {
			@Override public int getCount() { return 1; }
			@Override public boolean moveToFirst() { return true; }
			@Override public int getColumnIndexOrThrow(String column) { return 0; }
			@Override public String getString(int column) { return path[0]; }
			@Override public int getInt(int column) { return 0; }
			@Override public void close() { }
		});
		// An exception that ends the loader thread would end the app's process.
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Records exceptions from every thread instead of letting them end the test run; the
		// previous handler is restored in `finally`.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			WallpaperHost host = new WallpaperHost(mService);
			// The preview engine is detached at once, so its loader keeps running after its engine
			// is gone.
			host.detach(host.attach(true));
			// For half a second the path stays null, so the loader's early tries find no file.
			Thread.sleep(500);
			File picture = new File(mService.getCacheDir(), "picture.png");
			try (OutputStream out = new FileOutputStream(picture)) {
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			path[0] = picture.getPath();
			// Waits up to 5 s for the service itself to hold the decoded picture.
			for (int wait = 0; wait < 100 && ReflectionHelpers.getField(mService, "mBmpBackground") == null; wait++)
				Thread.sleep(50);
			// The extra 100 ms lets an exception thrown just after the assignment reach `crashes`
			// before the check.
			Thread.sleep(100);
			assertTrue(crashes.toString(), crashes.isEmpty());
			// The next engine takes the picture that the closed preview's loader decoded.
			mScreen = host.attach(false);
			// 64 px is the width of the file written above, so the new engine reused the service's
			// bitmap.
			assertEquals(64, manager().mNewBmpBackground.getWidth());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
