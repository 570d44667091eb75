/*
 * The start under Robolectric, which plays the phone: attaches the real wallpaper on a phone-sized
 * portrait display, lets it draw for about a second and writes its frame; attaches a preview,
 * drags the clock with one finger and writes that frame; opens the settings screen as the
 * wallpaper's settings do and writes it. It prints the PNGs' paths. The README's start command
 * runs it.
 */
package com.drarevio.analogclockfree.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.drarevio.analogclockfree.WpPreferenceActivity;
import com.drarevio.analogclockfree.WpService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	private static void write(Bitmap bitmap, String name) throws Exception {
		File file = new File("target/start", name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file.getAbsolutePath());
	}

	private static void drawFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	@Test
	public void start() throws Exception {
		WallpaperHost host = new WallpaperHost(Robolectric.buildService(WpService.class).create().get());
		WallpaperHost.Screen wallpaper = host.attach(false);
		wallpaper.show(true);
		drawFor(1000);
		write(wallpaper.frame(), "wallpaper.png");
		wallpaper.show(false);

		WallpaperHost.Screen preview = host.attach(true);
		preview.show(true);
		preview.touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 360, 640, 0));
		preview.touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 460, 440, 0));
		preview.touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 460, 440, 0));
		drawFor(300);
		write(preview.frame(), "preview.png");

		View settings = Robolectric.buildActivity(WpPreferenceActivity.class).setup().get()
				.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(settings.getWidth(), settings.getHeight(), Bitmap.Config.ARGB_8888);
		settings.draw(new Canvas(screen));
		write(screen, "settings.png");
	}
}
