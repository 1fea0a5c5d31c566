// Stand-in for the zxinglib camera QR scanner library: a camera device is not rebuilt; only the
// members this app calls, written from the app's own calls.
package jim.h.common.android.zxinglib.camera;

import android.graphics.Rect;

/**
 * No camera is opened, so there is no manager: get() returns null.
 */
public final class CameraManager {

    private Rect framingRect;
    private Rect framingRectInPreview;

    private CameraManager() {
    }

    public static CameraManager get() {
        return null;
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
