// Stand-in for the zxinglib camera QR scanner library: a camera device is not rebuilt; only the
// members this app calls, written from the app's own calls.
package jim.h.common.android.zxinglib.camera;

import android.graphics.Rect;

/**
 * No camera is opened, so get() returns null until a caller installs a manager with set(); the
 * installed manager only reports the two rectangles it was built with.
 */
public final class CameraManager {

    private static CameraManager current;

    private final Rect framingRect;
    private final Rect framingRectInPreview;

    public CameraManager(Rect framingRect, Rect framingRectInPreview) {
        this.framingRect = framingRect;
        this.framingRectInPreview = framingRectInPreview;
    }

    /** The installed manager, or null when none is installed. */
    public static CameraManager get() {
        return current;
    }

    /** Installs (or, with null, removes) the manager returned by get(). */
    public static void set(CameraManager manager) {
        current = manager;
    }

    /** The scanning frame in view coordinates. */
    public Rect getFramingRect() {
        return framingRect;
    }

    /** The same frame in camera-preview coordinates. */
    public Rect getFramingRectInPreview() {
        return framingRectInPreview;
    }
}
