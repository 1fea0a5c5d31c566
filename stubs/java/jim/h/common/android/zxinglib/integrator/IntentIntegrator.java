// Stand-in for the zxinglib camera QR scanner library: a camera device is not rebuilt; only the
// members this app calls, written from the app's own calls.
package jim.h.common.android.zxinglib.integrator;

import android.app.Activity;
import android.content.Intent;

/**
 * initiateScan starts an activity for result with ACTION_SCAN and REQUEST_CODE; no scanner
 * activity is present, so on a device startActivityForResult throws ActivityNotFoundException.
 * parseActivityResult reads the scanned text from the SCAN_RESULT extra of the returned intent.
 */
public final class IntentIntegrator {

    /** The request code scans are started with, and the one parseActivityResult accepts. */
    public static final int REQUEST_CODE = 0x0BA7C0DE;

    /** Action of the intent initiateScan starts. */
    public static final String ACTION_SCAN = "jim.h.common.android.zxinglib.integrator.ACTION_SCAN";

    /** Extra of the result intent holding the scanned text. */
    public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";

    private IntentIntegrator() {
    }

    /**
     * Starts the scan. The layout and view ids and the light flag are passed along as extras of
     * the same names as the parameters.
     */
    public static void initiateScan(Activity activity, int layoutId, int viewFinderViewId,
                                    int previewViewId, boolean useFrontLight) {
        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtra("layoutId", layoutId);
        intent.putExtra("viewFinderViewId", viewFinderViewId);
        intent.putExtra("previewViewId", previewViewId);
        intent.putExtra("useFrontLight", useFrontLight);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Null when requestCode is not REQUEST_CODE. Otherwise a result whose contents are the
     * SCAN_RESULT extra when resultCode is RESULT_OK and intent is non-null, else null.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new IntentResult(intent.getStringExtra(EXTRA_SCAN_RESULT));
        }
        return new IntentResult(null);
    }
}
