/*
 * Displays the page from the EXTRA_URL extra in a WebView titled by EXTRA_TITLE. JavaScript is
 * enabled and links open in the same view. Stored cookies are removed and new ones refused, and
 * form data and passwords are not saved.
 */
package se.mitara.android.reseplaneraren;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.Bind;
import butterknife.ButterKnife;

public class WebActivity extends BaseActivity {

    public static String EXTRA_URL = "url_key";
    public static String EXTRA_TITLE = "title_key";

    @Bind(R.id.webview)
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);

        final String url = getIntent().getStringExtra(EXTRA_URL);
        final String title = getIntent().getStringExtra(EXTRA_TITLE);

        // Binding must come after setContentView so the webview id can be found, and before any
        // use of webView.
        ButterKnife.bind(this);

        setTitle(title);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        try {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                }
            });
        } catch (NoSuchMethodError ex) {
            // Older platform versions lack removeAllCookies with a callback and throw
            // NoSuchMethodError, so the older synchronous call is used there.
            cookieManager.removeAllCookie();
        }

        cookieManager.setAcceptCookie(false);
        // These settings belong to webView.
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setSaveFormData(false);
        webViewSettings.setSavePassword(false);

        webView.loadUrl(url);
    }
}
