// Stand-in for the zxinglib camera QR scanner library: a camera device is not rebuilt; only the
// members this app calls, written from the app's own calls.
package jim.h.common.android.zxinglib.integrator;

/** The outcome of one scan: the decoded text, or null when nothing was scanned. */
public final class IntentResult {

    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
