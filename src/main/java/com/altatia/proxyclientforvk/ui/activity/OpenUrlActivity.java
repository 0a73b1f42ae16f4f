/*
 * Opens a link given in the "url" extra, or the static urlToOpen when that extra is absent, after
 * following redirect links. Each lookup goes through loadUrl, whose result is handed to
 * handleUrlLoading. That method either calls loadUrl again for another redirect or starts the
 * browser and closes, and the count field caps the chain.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.altatia.proxyclientforvk.ProxyClient;
import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.model.OuterLinkResponse;
import com.altatia.proxyclientforvk.model.ResponseWrapper;
import com.altatia.proxyclientforvk.network.WebService;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Resolves redirect links through WebService.getOuterLink. It repeats until the link is no longer
 * a redirect, then opens it in the browser. A failed lookup shows an error and closes.
 */
public class OpenUrlActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "url";
    /**
     * Static, so it is shared by all instances. It is read as a fallback in onCreate, cleared once
     * the first lookup has started and set to the final link just before the browser opens.
     */
    public static String urlToOpen;

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(context, OpenUrlActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_open_url);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // An intent without the extra falls back to urlToOpen, which may itself be null.
        if (url == null) {
            url = urlToOpen;
        }
        loadUrl(url);
        urlToOpen = null;

    }

    /**
     * Counts loadUrl calls, and the fifth call gives up, so at most four lookups run: calls 1 to 4
     * each send a request, while call 5 shows an error and finishes.
     */
    private int count = 0;
    /**
     * Holds only the latest lookup, which onDestroy unsubscribes so no callback runs on a closed
     * activity.
     */
    private Subscription subscription;

    private void loadUrl(String url) {
        count++;
        if (count == 5) {
            Toast.makeText(ProxyClient.getInstance(), R.string.error, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The request runs on the io scheduler, and its result is handled on the main thread,
            // where the toasts, the activity start and finish run.
            subscription = WebService.service.getOuterLink(url).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ResponseWrapper<OuterLinkResponse>>() {
                @Override
                public void call(ResponseWrapper<OuterLinkResponse> outerLinkResponseResponseWrapper) {
                    OuterLinkResponse response = outerLinkResponseResponseWrapper.getResponse();
                    handleUrlLoading(response.getLink());
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                    Toast.makeText(ProxyClient.getInstance(), R.string.error, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscription != null) subscription.unsubscribe();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean handleUrlLoading(String url) {
        try {
            Log.e("OpenUrl", url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A link counts as another redirect when any of these substrings appears anywhere in it.
        // Such a link goes back through loadUrl, and anything else opens in the browser. The
        // return value is true only when the browser was started.
        if (url.contains("/away.php") || url.contains("away.vk.com") || url.contains("vk.cc")) {
            loadUrl(url);
        } else {
            urlToOpen = url;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
            finish();
            return true;
        }
        return false;
    }

}
