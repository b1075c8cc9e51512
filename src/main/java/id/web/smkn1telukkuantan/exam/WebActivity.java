/*
 * Shows the school website in a full-screen WebView: onCreate builds the WebView in code, turns on
 * JavaScript, keeps link navigation inside it with a plain WebViewClient, makes it the whole
 * content view and then loads WEB_URL.
 */
package id.web.smkn1telukkuantan.exam;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity {

    private static final String WEB_URL = "https://smkn1telukkuantan.web.id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Tautan dibuka di dalam WebView ini, bukan di browser
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(WEB_URL);
    }
}
