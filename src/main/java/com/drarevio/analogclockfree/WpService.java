/*
 * Runs a live wallpaper that draws an analog clock over an optional background image. The service
 * holds the clock settings as fields that every engine shares. It loads them from "wpsav.dat" when
 * created and writes them back after every preference change. Each ServiceEngine builds a Manager
 * from these fields, listens to the "wallpapersettings" preferences to push changes into it, and
 * draws frames by calling Manager.update and then the shared Transformation scene, reposting
 * itself through a Handler while visible. In preview mode, drags and pinches change offset and
 * zoom and commit them as preferences, which feeds back through the same listener.
 */
package com.drarevio.analogclockfree;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore.Images.Media;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class WpService extends WallpaperService {
	// Name of shared preferences file
	public static final String SHARED_PREFS_NAME = "wallpapersettings";

	// Reference to main engine
	private ServiceEngine mMainEngine = null;

	// Background bitmap and orientation
	private String mBmpBackgroundUri = "";
	/**
	 * Kept at service level so that an engine created later can reuse the decoded image instead of
	 * loading it again.
	 */
	private Bitmap mBmpBackground = null;
	/**
	 * Orientation as read from the MediaStore ORIENTATION column; 0 for bundled images and failed
	 * lookups.
	 */
	private int mBackgroundOrientation = 0;
	
	// Update clock flag
	private boolean mUpdateClock = true;
	
	// Clock settings
	private int mTransparency = 0;
	/**
	 * Zoom step from 1 to 10; both the preference parsing and the pinch handling keep it in that
	 * range.
	 */
	private int mZoom = 5;
	/**
	 * Id -1 means no face, 0 gradient and 1 metal, as mapped from the preference names.
	 */
	private int mClockFace = 1;
	private int mClockFaceColor = 0xff222222;
	private int mHourMinuteHand = 0;
	private int mHourMinuteHandColor = 0xff000000;
	/**
	 * Id -1 is none, 0 thin, 1 round and 2 triangular, so the ids do not follow the order of the
	 * menu names.
	 */
	private int mSecondHand = 0;
	private int mSecondHandColor = 0xffa01919;
	private int mScale = 0;
	private int mScaleColor = 0xff000000;
	private int mScaleNumber = 3;
	private int mScaleNumberColor = 0xff000000;
	/**
	 * Id -1 is none, 0 is 3D and 1 is flat.
	 */
	private int mWatchcase = 1;
	/**
	 * Boolean options are stored as 1 or 0 so they fit the int array that is saved to file.
	 */
	private int mShadow = 1;
	private int mDayOfWeek = 1;
	private int mDayOfMonth = 1;
	private int mGloss = 1;
	/**
	 * Offsets are in the same pixel units as touch coordinates, because the preview drag builds
	 * them from MotionEvent positions.
	 */
	private int mOffsetX = 0;
	private int mOffsetY = 0;

	/**
	 * Called when the service is created
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Settings must be loaded before any engine is created, because ServiceEngine.onCreate
		// reads these fields to configure its Manager.
		readData();
	}
	
	/**
	 * Read clock settings from file
	 */
	protected void readData() {
		// The slot order must match the array in writeData. If the read fails, every field keeps
		// its default.
		String[] uriArray = new String[1];
		int[] data = new int[19];
		if(DeSerializer.read(this, "wpsav.dat", uriArray, 1, data, 19)) {
			mBmpBackgroundUri = uriArray[0];
			mZoom = data[0];
			mClockFace = data[1];
			mClockFaceColor = data[2];
			mTransparency = data[3];
			mHourMinuteHand = data[4];
			mHourMinuteHandColor = data[5];
			mSecondHand = data[6];
			mSecondHandColor = data[7];
			mScale = data[8];
			mScaleColor = data[9];
			mScaleNumber = data[10];
			mScaleNumberColor = data[11];
			mWatchcase = data[12];
			mShadow = data[13];
			mDayOfWeek = data[14];
			mDayOfMonth = data[15];
			mGloss = data[16];
			mOffsetX = data[17];
			mOffsetY = data[18];
		}
	}
	
	/**
	 * Write clock settings to file
	 */
	protected void writeData() {
		// The order must match readData's indices. A new setting means extending both arrays and
		// the count 19 together.
		String[] uriArray = new String[]{ mBmpBackgroundUri };
		int[] data = new int[]{
			mZoom,
			mClockFace,
			mClockFaceColor,
			mTransparency,
			mHourMinuteHand,
			mHourMinuteHandColor,
			mSecondHand,
			mSecondHandColor,
			mScale,
			mScaleColor,
			mScaleNumber,
			mScaleNumberColor,
			mWatchcase,
			mShadow,
			mDayOfWeek,
			mDayOfMonth,
			mGloss,
			mOffsetX,
			mOffsetY
		};
		DeSerializer.write(this, "wpsav.dat", uriArray, 1, data, 19);
	}

	/**
	 * Called when the service is destroyed
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Called when the service engine is created
	 */
	@Override
	public Engine onCreateEngine() {
		// Each engine, whether the real wallpaper or a preview, gets its own Manager but shares
		// the settings fields of this service.
		return new ServiceEngine();
	}

	/**
	 * Service engine 
	 */
	class ServiceEngine 
		extends Engine 
		implements SharedPreferences.OnSharedPreferenceChangeListener {

		// Graphics manager
		private Manager mManager;

		// Loads the saved background image
		private Runnable mPostLoadBackground = new Runnable() {
			// Runs on a separate thread started from onCreate, so the sleeps below never block
			// drawing.
			public void run() {
				Bitmap background = null;
				int orientation = 0;
				// "None" and "Green House" are names stored by the default-image preference; any
				// other value is treated as a content URI.
				if(!mBmpBackgroundUri.equals("None")) {
					if(!mBmpBackgroundUri.equals("Green House")) {
						Uri uri = Uri.parse(mBmpBackgroundUri);
						int uriLoads = 0;
						String path = uriToPath(uri);
						// Retries resolving the path every 250 ms, up to 120 times (about 30
						// seconds in all).
						while(path.equals("") && uriLoads < 120) {
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
							}
							path = uriToPath(uri);
							uriLoads++;
						}
						// If the path is still unresolved, the URI is cleared and saved so that
						// later engines skip this loader, because onCreate only starts it for a
						// non-empty URI.
						if(path.equals("")) {
							mBmpBackgroundUri = "";
							writeData();
							return;
						}
						int loads = 0;
						background = loadBitmap(path);
						// Up to 8 further decode attempts, 250 ms apart, allow about 2 more
						// seconds.
						while(background == null && loads < 8) {
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
							}
							background = loadBitmap(path);
							loads++;
						}
						// Orientation is only queried for a decoded image; otherwise null and 0
						// are passed on, which leaves the clock with no background.
						if(background != null) {
							orientation = getOrientation(uri);
						}
					} else {
						byte[] backArray = ResourceManager.getResource(
								WpService.this.getResources(), R.raw.greenhouse);
						background = BitmapFactory.decodeByteArray(backArray, 0, backArray.length);
					}
				}
				// Only stores references and sets a flag on the manager, so the new background
				// appears with the next drawn frame.
				setBmpBackground(background, orientation);
			}
		};		
		private Handler mHandler = new Handler();
		private float mOldDist;
		private float mOldX;
		private float mOldY;
		private boolean mVisible;
		private Paint mPaint = null;
		/**
		 * The same scene object is handed to the Manager in onCreate and drawn in draw.
		 */
		private Transformation mScene = new Transformation();

		/**
		 * Resets zoom to 1 and stores it in the preferences
		 */
		private void resetZoom() {
			// Committing the "zoom" key fires onSharedPreferenceChanged again, which re-applies
			// zoom 1 and saves the settings file.
			mZoom = 1;
			SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("zoom", Integer.toString(mZoom));
			prefsEditor.commit();
		}
		
		/**
		 * Called when a preference is changed
		 */
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			try {
				// A gallery image is resolved without retries; if loading fails, both the
				// background and the stored URI stay as they were.
				if(key.equals("choosegalleryimage")) {
					Uri uri = Uri.parse(sharedPreferences.getString("choosegalleryimage", ""));
					String path = uriToPath(uri);
					Bitmap background = loadBitmap(path);
					if(background != null) {
						setBmpBackground(background, getOrientation(uri));
						mBmpBackgroundUri = uri.toString();
					}
				}
				else if(key.equals("choosedefaultimage")) {
					// Only "Green House" decodes the bundled raw resource; any other name,
					// including "None", clears the background with null.
					String imageName = sharedPreferences.getString("choosedefaultimage", "");
					Bitmap background = null;
					if(imageName.equals("Green House")) {
						byte[] backArray = ResourceManager.getResource(
								WpService.this.getResources(), R.raw.greenhouse);
						background = BitmapFactory.decodeByteArray(backArray, 0, backArray.length);
					}
					setBmpBackground(background, 0);
					mBmpBackgroundUri = imageName;
				}
				else if(key.equals("zoom")) {
					String name = sharedPreferences.getString("zoom", "5");
					// An unrecognised string leaves mZoom unchanged.
					if (name.equals("10"))
						mZoom = 10;
					else if (name.equals("9"))
						mZoom = 9;
					else if (name.equals("8"))
						mZoom = 8;
					else if (name.equals("7"))
						mZoom = 7;
					else if (name.equals("6"))
						mZoom = 6;
					else if (name.equals("5"))
						mZoom = 5;
					else if (name.equals("4"))
						mZoom = 4;
					else if (name.equals("3"))
						mZoom = 3;
					else if (name.equals("2"))
						mZoom = 2;
					else if (name.equals("1"))
						mZoom = 1;
					// When the manager rejects the zoom, the setting falls back to 1.
					if(!mManager.setZoom(mZoom))
						resetZoom();
				}
				else if(key.equals("clockface")) {
					String name = sharedPreferences.getString("clockface", "None");
					// Unrecognised names keep the previous id, as in the other option mappings
					// below.
					if(name.equals("None"))
						mClockFace = -1;
					else if(name.equals("Gradient"))
						mClockFace = 0;
					else if(name.equals("Metal"))
						mClockFace = 1;
					mManager.setClockFaceId(mClockFace);
				}
				else if(key.equals("clockfacecolor")) {
					mClockFaceColor = sharedPreferences.getInt("clockfacecolor", 0xffffffff);
					mManager.setClockFaceColor(mClockFaceColor);
				}
				else if(key.equals("hourminutehand")) {
					String name = sharedPreferences.getString("hourminutehand", "Rectangular Thin");
					if(name.equals("Rectangular Thick"))
						mHourMinuteHand = 1;
					else if(name.equals("Rectangular Thin"))
						mHourMinuteHand = 0;
					else if(name.equals("Triangular"))
						mHourMinuteHand = 2;
					else if(name.equals("Antique"))
						mHourMinuteHand = 3;
					// The hour and minute hands always share one style id and one color.
					mManager.setHourHandId(mHourMinuteHand);
					mManager.setMinuteHandId(mHourMinuteHand);
				}
				else if(key.equals("hourminutehandcolor")) {
					mHourMinuteHandColor = sharedPreferences.getInt("hourminutehandcolor", 0xffffffff);
					mManager.setHourHandColor(mHourMinuteHandColor);
					mManager.setMinuteHandColor(mHourMinuteHandColor);
				}
				else if(key.equals("secondhand")) {
					String name = sharedPreferences.getString("secondhand", "Thin");
					if (name.equals("None"))
						mSecondHand = -1;
					else if (name.equals("Thin"))
						mSecondHand = 0;
					else if (name.equals("Triangular"))
						mSecondHand = 2;
					else if (name.equals("Round"))
						mSecondHand = 1;
					mManager.setSecondHandId(mSecondHand);
				}
				else if(key.equals("secondhandcolor")) {
					mSecondHandColor = sharedPreferences.getInt("secondhandcolor", 0xffffffff);
					mManager.setSecondHandColor(mSecondHandColor);
				}
				else if(key.equals("scale")) {
					String name = sharedPreferences.getString("scale", "Ring");
					if (name.equals("Ring"))
						mScale = 0;
					else if (name.equals("Ring Hour"))
						mScale = 1;
					else if (name.equals("Dot"))
						mScale = 2;
					else if (name.equals("Dot Hour"))
						mScale = 3;
					else if (name.equals("Bar"))
						mScale = 4;
					else if (name.equals("Bar Hour"))
						mScale = 5;
					mManager.setScaleId(mScale);
				}
				else if(key.equals("scalecolor")) {
					mScaleColor = sharedPreferences.getInt("scalecolor", 0xffffffff);
					mManager.setScaleColor(mScaleColor);
				}
				else if(key.equals("scalenumber")) {
					String name = sharedPreferences.getString("scalenumber", "Slim");
					if (name.equals("Slim"))
						mScaleNumber = 0;
					else if (name.equals("Bold"))
						mScaleNumber = 1;
					else if (name.equals("Block Letter"))
						mScaleNumber = 2;
					else if (name.equals("Typewriter"))
						mScaleNumber = 3;
					else if (name.equals("Cursive"))
						mScaleNumber = 4;
					else if (name.equals("Alternative"))
						mScaleNumber = 5;
					else if (name.equals("None"))
						mScaleNumber = -1;
					mManager.setScaleNumberId(mScaleNumber);
				}
				else if(key.equals("scalenumbercolor")) {
					mScaleNumberColor = sharedPreferences.getInt("scalenumbercolor", 0xffffffff);
					mManager.setScaleNumberColor(mScaleNumberColor);
				}
				else if(key.equals("watchcase")) {
					String name = sharedPreferences.getString("watchcase", "None");
					if (name.equals("None"))
						mWatchcase = -1;
					else if (name.equals("3D"))
						mWatchcase = 0;
					else if (name.equals("Flat"))
						mWatchcase = 1;
					mManager.setBorderId(mWatchcase);
				}
				else if(key.equals("shadow")) {
					mShadow = sharedPreferences.getBoolean("shadow", true) ? 1 : 0;
					mManager.enableShadow(mShadow == 1);
				}
				else if(key.equals("dayofweek")) {
					mDayOfWeek = sharedPreferences.getBoolean("dayofweek", true) ? 1 : 0;
					mManager.enableDayOfWeek(mDayOfWeek == 1);
				}
				else if(key.equals("dayofmonth")) {
					mDayOfMonth = sharedPreferences.getBoolean("dayofmonth", true) ? 1 : 0;
					mManager.enableDayOfMonth(mDayOfMonth == 1);
				}
				else if(key.equals("gloss")) {
					mGloss = sharedPreferences.getBoolean("gloss", true) ? 1 : 0;
					mManager.enableReflection(mGloss == 1);
				}
				else if(key.equals("transparency")) {
					// Transparency is not passed to the manager; drawFrame reads it to pick the
					// target alpha, 150 or 255.
					mTransparency = sharedPreferences.getBoolean("transparency", true) ? 1 : 0;
				}
				else if(key.equals("offsetX")) {
					mOffsetX = sharedPreferences.getInt("offsetX", 0);
					// Both offsets are sent because setOffset takes the pair, even though only one
					// of them changed.
					mManager.setOffset(mOffsetX, mOffsetY, true);
				}
				else if(key.equals("offsetY")) {
					mOffsetY = sharedPreferences.getInt("offsetY", 0);
					mManager.setOffset(mOffsetX, mOffsetY, true);
				}
			} catch(OutOfMemoryError e) {
				// An out-of-memory error in any branch drops the zoom to 1 in the manager and in
				// the preferences.
				mManager.setZoom(1);
				resetZoom();
			}
			// Every change, including keys not handled above, saves all settings and draws a frame
			// at once.
			writeData();
			drawFrame();
		}

		/**
		 * Gets the filepath of a media content URI
		 * @param contentUri content URI of an image
		 * @return filepath of image or empty string if retrieval failed
		 */
		public String uriToPath(Uri contentUri) {
			// Asks the MediaStore for the DATA column, which holds the file path of the image.
			String[] proj = { Media.DATA };
			Cursor cursor;
			String path;
			try {
				cursor = getContentResolver().query(contentUri, proj, null, null, null);
				if(cursor == null)
					return "";
			} catch (IllegalStateException e) {
				return "";
			} catch (SecurityException e) {
				return "";
			}
			path = "";
			try {
				// An empty cursor makes getString throw an IndexOutOfBoundsException, which is
				// caught, so the method returns "".
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndexOrThrow(proj[0]);
				path = cursor.getString(columnIndex);
			} catch (IllegalArgumentException e) {
			} catch (IndexOutOfBoundsException e) {
			} finally {
				cursor.close();
			}
			// A row without a file path counts as a failed retrieval too.
			return path == null ? "" : path;
		}

		/**
		 * Loads a bitmap from a filepath, decoding and scaling it down if necessary
		 * @param path filepath to open
		 * @return bitmap data or null if open/decoding failed
		 */
		public Bitmap loadBitmap(String path) {
			Bitmap bitmap = null;
			if(path == null)
				return null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size, so no pixel memory is allocated.
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			// Read image bounds
			BitmapFactory.decodeFile(path, options);
			Rect rect = getSurfaceHolder().getSurfaceFrame();
			// Calculate scale factor
			float scale = 1f;
			// Uses the smaller of the two ratios so that the image still covers the surface.
			// Example: a 2048x1536 image on a 480x800 surface gives 4.27 and 1.92, so scale is
			// 1.92.
			if(rect.width() > 0 && rect.height() > 0) {
				int width = options.outWidth;
				int height = options.outHeight;
				float scaleW = (float)width / rect.width();
				float scaleH = (float)height / rect.height();
				scale = scaleW < scaleH ? scaleW : scaleH;
			}
			// Set scale as power of two
			int widthScale = (int) Math.round(Math.log(scale) / Math.log(2.0));
			// Images smaller than the surface give a negative logarithm, which is clamped to a
			// sample size of 1.
			if (widthScale < 0)
				widthScale = 0;
			options = new BitmapFactory.Options();
			options.inSampleSize = (int) Math.pow(2.0, widthScale);
			options.inScaled = false;
			// Open image in iterations to handle memory constraints
			try {
				// Each out-of-memory error doubles the sample size, with up to two retries; if the
				// third attempt also fails, null is returned.
				bitmap = BitmapFactory.decodeFile(path, options);
			} catch (OutOfMemoryError e) {
				widthScale++;
				options.inSampleSize = (int) Math.pow(2.0, widthScale);
				try {
					bitmap = BitmapFactory.decodeFile(path, options);
				} catch (OutOfMemoryError e2) {
					widthScale++;
					options.inSampleSize = (int) Math.pow(2.0, widthScale);
					try {
						bitmap = BitmapFactory.decodeFile(path, options);
					} catch (OutOfMemoryError e3) {
					}
				}
			}
			return bitmap;
		}

		/**
		 * Gets the orientation of a media content URI
		 * @param imageURI content URI of an image
		 * @return orientation of image
		 */
		private int getOrientation(Uri imageURI){
			int result = 0;
			Cursor cursor = getContentResolver().query(imageURI, new String[] {Media.ORIENTATION}, null, null, null);
			if (cursor != null) {
				// Only a single-row result is read; anything else yields orientation 0.
				if (cursor.getCount() != 1) {
					cursor.close();
				} else {
					cursor.moveToFirst();
					result = cursor.getInt(0);
					cursor.close();
				}
			}
			return result;
		}

		/**
		 * Asks the manager to set the background image
		 * @param background new background image
		 * @param orientation orientation of background image
		 */
		private void setBmpBackground(Bitmap background, int orientation) {
			// Also stored in the service fields, so a later engine's onCreate can hand the same
			// bitmap to its own manager.
			mBmpBackground = background;
			mBackgroundOrientation = orientation;
			// The loader thread may finish after onDestroy has dropped this engine's manager.
			if(mManager == null)
				return;
			mManager.mNewBmpBackground = background;
			mManager.mResetBackground = true;
			mManager.mBackgroundOrientation = orientation;
		}

		/**
		 * Set when the bitmaps have been freed and need to be reloaded
		 */
		private boolean mBitmapsFree = false;

		/**
		 * Free bitmap resources
		 */
		public void freeResources() {
			// Called on the main engine when a preview engine is created; the bitmaps are reloaded
			// the next time the main engine becomes visible.
			if(mManager != null) {
				mManager.freeBitmaps();
				mBitmapsFree = true;
			}
		}

		/**
		 * Called when the drawing engine is created
		 */
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);

			// If instance is 'true' wallpaper keep track of the main engine
			// If instance is 'preview' wallpaper then free main engine 
			// resources first
			if(!isPreview())
				mMainEngine = this;
			else if(mMainEngine != null)
				mMainEngine.freeResources();

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);			
			// Each frame starts fully transparent and drawFrame raises the alpha step by step,
			// giving a fade-in.
			mFadeInAlpha  = 0;
			mPaint.setAlpha(mFadeInAlpha);
			
			// Create graphics manager
			mManager = new Manager(mScene, getResources(), isPreview());
			SharedPreferences startupPrefs = 
				getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			startupPrefs.registerOnSharedPreferenceChangeListener(this);
			
			// Setup graphics
			if(!mManager.setZoom(mZoom))
				resetZoom();
			mManager.setOffset(mOffsetX, mOffsetY, false);
			mManager.setClockFaceId(mClockFace);
			mManager.setClockFaceColor(mClockFaceColor);
			mManager.setHourHandId(mHourMinuteHand);
			mManager.setMinuteHandId(mHourMinuteHand);
			mManager.setHourHandColor(mHourMinuteHandColor);
			mManager.setMinuteHandColor(mHourMinuteHandColor);
			mManager.setSecondHandId(mSecondHand);
			mManager.setSecondHandColor(mSecondHandColor);
			mManager.setScaleId(mScale);
			mManager.setScaleColor(mScaleColor);
			mManager.setScaleNumberId(mScaleNumber);
			mManager.setScaleNumberColor(mScaleNumberColor);
			mManager.setBorderId(mWatchcase);
			mManager.enableShadow(mShadow == 1);
			mManager.enableDayOfWeek(mDayOfWeek == 1);
			mManager.enableDayOfMonth(mDayOfMonth == 1);
			mManager.enableReflection(mGloss == 1);
			
			// A bitmap already decoded by another engine is reused. Otherwise a non-empty URI is
			// loaded in the background, and an empty URI means no background.
			if(mBmpBackground != null)
				setBmpBackground(mBmpBackground, mBackgroundOrientation);
			else if(!mBmpBackgroundUri.equals(""))
				// Load the background in a separate thread
				new Thread(mPostLoadBackground).start();
		}

		/**
		 * Called when the drawing engine is destroyed
		 */
		@Override
		public void onDestroy() {
			// Pending frames are removed before the handler reference is dropped.
			mHandler.removeCallbacks(mRenderer);
			mHandler = null;
			SharedPreferences startupPrefs = 
				getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			startupPrefs.unregisterOnSharedPreferenceChangeListener(this);
			// Only the real wallpaper engine clears the shared reference; a preview engine leaves
			// it alone.
			if(mMainEngine == this)
				mMainEngine = null;
			mRenderer = null;
			mPostLoadBackground = null;
			mPaint = null;
			mManager = null;
			mScene = null;
			super.onDestroy();
		}

		/**
		 * Called when the drawing engine visibility changes
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (visible) {
				// Reload bitmaps that were freed when another engine instance
				// was created
				if(mBitmapsFree) {
					mManager.reloadBitmaps();
					mBitmapsFree = false;
				}
				// Asks the manager to refresh fully and to show the clock again on the next
				// update.
				mManager.mForceUpdate = true;
				mManager.mUnhide = true;
				mVisible = visible;
				drawFrame();
			} else {
				mVisible = visible;
				// Only the real wallpaper draws one last hiding frame. The alpha reset makes the
				// fade-in repeat when it becomes visible again.
				if(!isPreview()) {
					mManager.mHide = true;
					mFadeInAlpha = 0;
					drawFrame();
				}
				mHandler.removeCallbacks(mRenderer);
			}
		}

		/**
		 * Called when the drawing engine surface changes
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// The manager receives the new size before the frame is drawn, so the layout matches
			// the surface.
			mManager.onSurfaceChanged(width, height);
			drawFrame();
		}

		/**
		 * Called when the drawing engine surface is destroyed
		 */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible stops drawFrame from posting further frames.
			mVisible = false;
			mHandler.removeCallbacks(mRenderer);
		}

		/**
		 * Fade in alpha value of painter
		 */
		private int mFadeInAlpha;
		
		/**
		 * Draws a frame
		 */
		void drawFrame() {
			SurfaceHolder holder = getSurfaceHolder();
			Rect rect = holder.getSurfaceFrame();
			int width = rect.width();
			int height = rect.height();
			Canvas c = null;
			// update returns the delay in milliseconds until the next frame, which is used for
			// postDelayed below.
			long interval = mManager.update(mUpdateClock);

			// Fade example: a target of 150 is reached in 15 frames (0, 10, … 150). For 255, the
			// step to 260 is clamped to 255. When the target drops from 255 to 150, the alpha
			// jumps straight down to 150.
			int alpha = mTransparency == 1 ? 150 : 255;
			if(mFadeInAlpha != alpha) {
				if(mFadeInAlpha < alpha)
					mFadeInAlpha += 10;
				if(mFadeInAlpha > alpha)
					mFadeInAlpha = alpha;
				mPaint.setAlpha(mFadeInAlpha);
			}

			try {
				// lockCanvas can return null when the surface is not ready; the frame is skipped
				// but the next one is still scheduled.
				c = holder.lockCanvas();
				if (c != null) {
					draw(c, width, height);
				}
			} catch (IllegalArgumentException e) {
			} finally {
				try{
					if(c != null)
						holder.unlockCanvasAndPost(c);
				} catch (IllegalArgumentException e) {
				}
			}
			// Removing first keeps at most one pending renderer, even when drawFrame is also
			// called from listeners and callbacks.
			mHandler.removeCallbacks(mRenderer);
			if (mVisible) {
				mHandler.postDelayed(mRenderer, interval);
			}
		}

		/**
		 * Called to draw a frame onto a canvas
		 * @param canvas canvas to draw on
		 * @param width width of canvas
		 * @param height height of canvas
		 */
		void draw(Canvas canvas, int width, int height) {
			canvas.save();
			// Clears the surface to opaque black before the scene is drawn with the faded paint.
			canvas.drawColor(Color.BLACK);
			// Centers the scene on the surface for every frame, so size changes take effect
			// without extra state.
			mScene.setTranslation(width / 2.0f, height / 2.0f);
			mScene.draw(canvas, mPaint, new Matrix(), false);
			canvas.restore();
		}

		/**
		 * Called to setup/start next frame drawing
		 */
		private Runnable mRenderer = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		/**
		 * Called when touch events occur
		 */
		@Override
		public void onTouchEvent(MotionEvent event) {
			// Touch only edits the clock in preview mode; the real wallpaper ignores touches.
			if(isPreview()) {
				switch (event.getAction()) { 
				case MotionEvent.ACTION_DOWN: {
					mOldX = event.getX();
					mOldY = event.getY();
				} break;
				case MotionEvent.ACTION_POINTER_2_UP:
				case MotionEvent.ACTION_UP: 
				case MotionEvent.ACTION_POINTER_UP: {
					// When a finger lifts, zoom and offsets are committed, which triggers the
					// listener that applies them and saves the settings file.
					SharedPreferences prefs = getSharedPreferences(
							SHARED_PREFS_NAME, MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putString("zoom", Integer.toString(mZoom));
					prefsEditor.putInt("offsetX", mOffsetX);
					prefsEditor.putInt("offsetY", mOffsetY);
					prefsEditor.commit();
				} break;
				case MotionEvent.ACTION_MOVE: {
					if(event.getPointerCount() == 1) {
						float x = event.getX();
						float y = event.getY();
						float[] xy = mManager.getOffset();
						// The new offset is the manager's current offset plus the movement since
						// the last event. Example: with offset (10, 0), a move from x=100 to x=130
						// gives mOffsetX 40.
						mOffsetX = (int)(xy[0] + x - mOldX); 
						mOffsetY = (int)(xy[1] + y - mOldY);
						mManager.setOffset(mOffsetX, mOffsetY, true);
						// xy is the manager's own offset, now kept within the surface: the offsets
						// committed on lift are where the clock stands, also after a restart.
						mOffsetX = (int) xy[0];
						mOffsetY = (int) xy[1];
						mOldX = event.getX(); 
						mOldY = event.getY();
					} 
					if(event.getPointerCount() == 2) {
						// The finger distance is divided by the surface width, so fingers 240 px
						// apart on a 480 px surface give 0.5.
						float newDist = (float) (Math.sqrt((event.getX(0) - event.getX(1)) 
							* (event.getX(0) - event.getX(1))
							+ (event.getY(0) - event.getY(1)) 
							* (event.getY(0) - event.getY(1))) / mManager.getSurfaceWidth());
						float change = mOldDist - newDist;						
						int newZoom = mZoom;
						// Spreading the fingers by more than 2.5% of the width zooms in one step,
						// and pinching zooms out. mOldDist moves only when a step happens, so
						// small moves add up.
						if (change < -0.025) {
							if (mZoom < 10)
								newZoom = mZoom + 1;
						} else if (change > 0.025) {
							if (mZoom > 1) 
								newZoom = mZoom - 1;
						}
						if(newZoom != mZoom) {
							mZoom = newZoom;
							if(!mManager.setZoom(mZoom))
								resetZoom();
							mOldDist = newDist;
						}
					}
				} break;
				case MotionEvent.ACTION_POINTER_DOWN: 
				case MotionEvent.ACTION_POINTER_2_DOWN: {
					float newDist = (float) (Math.sqrt((event.getX(0) - event.getX(1)) 
							* (event.getX(0) - event.getX(1))
							+ (event.getY(0) - event.getY(1)) 
							* (event.getY(0) - event.getY(1))) / mManager.getSurfaceWidth());
					// Sets the baseline distance when a second finger goes down, so the pinch
					// measures change from this point.
					mOldDist = newDist;
				} break;
				}
			}
		}
	}
}
