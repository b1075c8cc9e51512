/*
 * Links the exam WebView's load events to MainActivity's overlay views through its static getters.
 * A finished page hides both the splash text and the offline layout. A load error shows the
 * offline layout, and the next finished load hides it again.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import id.web.smkn1telukkuantan.exam.MainActivity;

/** Client of the exam WebView: hides the splash once a page has loaded, shows the offline view on failure. */
public final class ExamWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public ExamWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        MainActivity.getSplashText(this.activity).setVisibility(View.GONE);
        MainActivity.getLayoutOffline(this.activity).setVisibility(View.GONE);
    }

    // The framework calls this form only for the main frame, on every API level.
    @Override
    @SuppressWarnings("deprecation")
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        MainActivity.getLayoutOffline(this.activity).setVisibility(View.VISIBLE);
    }
}
