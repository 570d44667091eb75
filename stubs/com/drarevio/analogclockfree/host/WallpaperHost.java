/*
 * Stand-in for the Android system's side of a live wallpaper under Robolectric: it binds the
 * service, attaches engines (the real wallpaper or a preview) the way the wallpaper manager does,
 * gives each a screen, shows, hides and touches it, and detaches it. The engine's own callbacks
 * run; nothing of the wallpaper is replaced.
 */
package com.drarevio.analogclockfree.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public class WallpaperHost {
	private final IWallpaperService mService;

	public WallpaperHost(WallpaperService service) {
		// Robolectric's display reports STATE_UNKNOWN, so no engine would ever report itself
		// visible: the host turns the display on.
		DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
		info.committedState = Display.STATE_ON;
		ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()),
				"changeDisplay", from(int.class, Display.DEFAULT_DISPLAY), from(DisplayInfo.class, info));
		mService = IWallpaperService.Stub.asInterface(
				service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
	}

	/** Attaches an engine the way the wallpaper manager does and gives it a screen. */
	public Screen attach(boolean isPreview) throws RemoteException {
		Screen screen = new Screen();
		DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
		mService.attach(screen, screen.mToken, WindowManager.LayoutParams.TYPE_WALLPAPER, isPreview,
				info.logicalWidth, info.logicalHeight, new Rect(), Display.DEFAULT_DISPLAY,
				WallpaperManager.FLAG_SYSTEM, null);
		idle();
		screen.mEngine = ReflectionHelpers.getField(screen.mWrapper, "mEngine");
		// The engine's own surface is invalid here, so it gets one over a bitmap and lays out again.
		BaseSurfaceHolder holder = (BaseSurfaceHolder) screen.mEngine.getSurfaceHolder();
		screen.mSurface = new BitmapSurface(info.logicalWidth, info.logicalHeight);
		holder.mSurface = screen.mSurface;
		ReflectionHelpers.callInstanceMethod(screen.mEngine, "updateSurface",
				from(boolean.class, true), from(boolean.class, false), from(boolean.class, false));
		idle();
		return screen;
	}

	public void detach(Screen screen) throws RemoteException {
		mService.detach(screen.mToken);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One attached engine: the system's connection to it and the screen it draws on. */
	public static class Screen extends IWallpaperConnection.Stub {
		final IBinder mToken = new Binder();
		IWallpaperEngine mWrapper;
		public WallpaperService.Engine mEngine;
		BitmapSurface mSurface;

		public void show(boolean visible) throws RemoteException {
			mWrapper.setVisibility(visible);
			idle();
		}

		/** Passes a touch from the touch screen to the engine's own input path. */
		public void touch(MotionEvent event) throws RemoteException {
			event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			mWrapper.dispatchPointer(event);
			idle();
		}

		/** The last frame the engine drew. */
		public Bitmap frame() {
			return mSurface.mBitmap;
		}

		@Override
		public void attachEngine(IWallpaperEngine engine, int displayId) {
			mWrapper = engine;
		}

		@Override
		public void engineShown(IWallpaperEngine engine) {
		}

		@Override
		public ParcelFileDescriptor setWallpaper(String name) {
			return null;
		}

		@Override
		public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
		}

		@Override
		public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
		}
	}
}
