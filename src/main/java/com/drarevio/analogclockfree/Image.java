/*
 * Holds an optional bitmap with an enabled flag, which both constructors set true.
 */
package com.drarevio.analogclockfree;

import android.graphics.Bitmap;

public class Image {
	
	public Bitmap mBitmap;
	public boolean mEnabled;
	
	public Image() {
		mBitmap = null;
		mEnabled = true;
	}
	
	public Image(Bitmap bitmap) {
		mBitmap = bitmap;
		mEnabled = true;
	}
	
}
