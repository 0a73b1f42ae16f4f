/*
 * Loads the page from the subclass's getUrl() through the proxy held in ProxyStorage and hands the
 * page's HTML to the subclass's onHtmlLoaded. After each page finishes, injected JavaScript calls
 * the HtmlViewer bridge. Its showHTML moves the string to the main thread through an Rx
 * subscription, which onStop cancels. Timeouts and SSL handshake failures on the main page trigger
 * reloads, counted in loadAttempts, which both error callbacks share. onCreate runs the whole
 * setup once through updateWebView.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdView;
import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.model.ProxyStorage;
import com.altatia.proxyclientforvk.util.ProxyUtil;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * BaseWebViewActivity
 * Loads a webpage and prompts MyJavaScriptInterface get the page source
 */

public abstract class BaseWebViewActivity extends BaseActivity {

    /**
     * Holds only the latest showHTML subscription; each finished page replaces it.
     */
    Subscription subscription;
    /**
     * Upper bound on error reloads before the counter resets.
     */
    private static final int MAX_ATTEMPTS = 10;

    @BindView(R.id.adView)
    AdView adView;
    @BindView(R.id.progressBar)
    ViewGroup progressBar;
    @BindView(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.webView)
    WebView webView;

    /**
     * Counts reloads triggered by errors. It returns to 0 only when it reaches MAX_ATTEMPTS, not
     * when a page succeeds.
     */
    private int loadAttempts = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_open_url);
        // Binding must happen before updateWebView, which uses webView.
        ButterKnife.bind(this);

        updateWebView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling the subscription stops an HTML string already queued for the main thread from
        // reaching onHtmlLoaded after the activity stops.
        webView.stopLoading();

        if (subscription != null){
            subscription.unsubscribe();
            subscription = null;
        }
    }

    /**
     * Configures the webView with the proxy and its settings and loads the url from getUrl()
     *
     */
    private void updateWebView() {

        // The proxy is applied before the settings and the first load, so the first request
        // already goes through it.
        ProxyUtil.setProxy(webView, ProxyStorage.getProxyHost(this), ProxyStorage.getProxyPort(this));

        WebSettings settings = webView.getSettings();

            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setJavaScriptEnabled(true);
        // JavaScript must be enabled for the bridge to work. The name "HtmlViewer" must match the
        // object the script in onPageFinished calls.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HtmlViewer");

        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);

        settings.setAppCacheMaxSize(10 * 1024 * 1024); // 10MB

        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);

        settings.setSupportMultipleWindows(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Serialises the document's html element back into a string, restoring the outer
                // tag, and passes it to the bridge. This runs for every finished page, including
                // reloads.
                webView.loadUrl("javascript:window.HtmlViewer.showHTML" +
                        "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e("Webview", "loading error " + error.getErrorCode() + " new");

                // Only the page itself is loaded again, not a failed image or script.
                if (request.isForMainFrame() && (error.getErrorCode() == WebViewClient.ERROR_TIMEOUT || error.getErrorCode() == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE)) {

                    // Example: the first ten qualifying errors raise the counter from 1 to 10, and
                    // each reloads the current URL. The eleventh finds 10, resets the counter to 0
                    // and only logs. A twelfth error then starts a new round of reloads.
                    if (loadAttempts == MAX_ATTEMPTS) {
                        loadAttempts = 0;

                        Log.e("WebView", "loadAttemps = " + loadAttempts + " showing dialog");
                    }
                    else {
                        loadAttempts++;
                        webView.loadUrl(webView.getUrl());
                        Log.e("WebView", "loadAttemps = " + loadAttempts + " ++");
                    }
                }
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On API 23 and above, the newer callback's super call forwards main-frame errors
                // to this method. This guard keeps one error from being retried twice; older
                // versions call only this method.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Log.e("Webview", "loading error " + errorCode + " old");

                    if (errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {

                        if (loadAttempts == MAX_ATTEMPTS) {
                            loadAttempts = 0;

                            Log.e("WebView", "loadAttemps = " + loadAttempts + " showing dialog");
                        }
                        else {
                            loadAttempts++;
                            webView.loadUrl(webView.getUrl());
                            Log.e("WebView", "loadAttemps = " + loadAttempts + " ++");
                        }
                    }
                }
            }
        });

        // The initial load comes last, after both clients are set, so its callbacks reach them.
        webView.loadUrl(getUrl());
    }

    /**
     * Implementation of this method must define url to open in webView
     *
     */
    protected abstract String getUrl();

    /**
     * Implementation of this method is called when the webView's page is loaded. The page source
     * is passed as the parameter "html"
     *
     * html page source
     */
    protected abstract void onHtmlLoaded(String html);

    /**
     * This class calls onHtmlLoaded() method when page content is loaded
     */
    private class MyJavaScriptInterface
    {
        @JavascriptInterface
        public void showHTML(final String html) {
            // JavaScript bridge methods are called on a WebView background thread, so the string
            // is re-emitted on the main thread before onHtmlLoaded runs.
            subscription = Observable.just(html)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            onHtmlLoaded(html);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
        }
    }
}
