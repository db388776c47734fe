// Stands in for android.app.wallpaper.WallpaperDescription, a class of API 36 that android-all 35
// lacks. Robolectric 4.18.1's ShadowWallpaperManager names it in method signatures, so without it
// WallpaperManager cannot load in tests. Host code for tests; not part of the app.
package android.app.wallpaper;

public final class WallpaperDescription {
}
