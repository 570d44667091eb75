/*
 * Stand-in for the host: an empty class of the SDK 36 name that Robolectric 4.18.1's
 * ShadowWallpaperManager refers to. At sdk 35 it is missing, and attaching a wallpaper engine
 * throws NoClassDefFoundError without it. Only on the test class path.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
