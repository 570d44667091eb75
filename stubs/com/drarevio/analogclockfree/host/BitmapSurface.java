/*
 * Stand-in for the host's screen: under Robolectric's native graphics the wallpaper's surface is
 * invalid and lockCanvas gives null. This Surface hands out a Canvas over a Bitmap, so the engine
 * draws real frames that can be read back.
 */
package com.drarevio.analogclockfree.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

public class BitmapSurface extends Surface {
	public final Bitmap mBitmap;

	public BitmapSurface(int width, int height) {
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public Canvas lockCanvas(Rect inOutDirty) {
		return new Canvas(mBitmap);
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
	}
}
