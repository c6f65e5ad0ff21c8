package fi.dormeza.vowifi.application;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Takes the place of Robolectric's own WallpaperManager shadow, which names a class of a later
 * SDK (android.app.wallpaper.WallpaperDescription) and so cannot load on the SDK 35 jar used
 * here; WallpaperManager then runs as the framework writes it.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {
}
