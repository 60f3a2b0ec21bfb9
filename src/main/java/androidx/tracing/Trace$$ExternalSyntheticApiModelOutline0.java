/*
 * Static helpers, each wrapping a single platform call: they build wallpaper colors or
 * touch-delegate info, set an editor's accepted content MIME types, and signal a live wallpaper
 * engine that its colors changed, while the no-argument m does nothing.
 */
package androidx.tracing;

import android.app.WallpaperColors;
import android.graphics.Color;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;

import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static WallpaperColors m(Color color, Color color2, Color color3) {
        return new WallpaperColors(color, color2, color3);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void m() {
    }

    /**
     * Replaces any MIME types already on editorInfo instead of merging with them.
     */
    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    public static void m(AndroidLiveWallpaperService.AndroidWallpaperEngine androidWallpaperEngine) {
        // Tells the system this engine's wallpaper colors have changed so they get recomputed.
        androidWallpaperEngine.notifyColorsChanged();
    }
}
