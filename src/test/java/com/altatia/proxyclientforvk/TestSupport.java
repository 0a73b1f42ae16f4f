package com.altatia.proxyclientforvk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.preference.PreferenceManager;

import com.altatia.proxyclientforvk.model.ProxyStorage;
import com.altatia.proxyclientforvk.stub.StubServer;
import com.altatia.proxyclientforvk.util.AuthInfo;
import com.altatia.proxyclientforvk.util.PreferenceHelper;

import com.altatia.proxyclientforvk.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import rx.schedulers.TestScheduler;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts the app on loopback before it starts: the proxy setting on 127.0.0.1, both servers on the
 * stub server. Background work runs at once and timers wait for {@link #advance}.
 */
public final class TestSupport {
    public static final String TOKEN = "token-of-ivan";
    public static final long USER_ID = 1001;

    private static TestScheduler time;

    public static StubServer useStubServer() {
        StubServer server = StubServer.get();
        server.reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ProxyStorage.KEY_HOST, "127.0.0.1")
                .putString(ProxyStorage.KEY_PORT, "3128")
                .putString(PreferenceHelper.KEY_API_URL, server.apiUrl())
                .putString(PreferenceHelper.KEY_SERVER_URL, server.serverUrl())
                .commit();
        // Until the app sets its own, anything that is not loopback goes to a proxy port here that
        // answers nothing.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
        AuthInfo.getInstance().setProfile(null);
        ProxyClient.nextOpenUrl = null;

        time = new TestScheduler();
        final Func1<Scheduler, Scheduler> now = new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return Schedulers.immediate();
            }
        };
        RxJavaHooks.reset();
        RxJavaHooks.setOnIOScheduler(now);
        RxJavaHooks.setOnNewThreadScheduler(now);
        RxJavaHooks.setOnComputationScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return time;
            }
        });
        return server;
    }

    public static void logIn() {
        AuthInfo.getInstance().update(TOKEN, USER_ID);
    }

    /**
     * Runs what is due on the main thread.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the app's timers on by that many seconds, then runs what is due.
     */
    public static void advance(long seconds) {
        time.advanceTimeBy(seconds, TimeUnit.SECONDS);
        idle();
    }

    /**
     * Starts MainActivity with the intent, as the launcher or a link would, and lets its first
     * answers arrive.
     */
    public static MainActivity startMain(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    public static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    public static String loadedUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * The WebView goes to the page and tells the app so, as a real one does when it loads.
     */
    public static void visit(Activity activity, String url) {
        WebView webView = webView(activity);
        webView.loadUrl(url);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        client.onPageFinished(webView, url);
        idle();
    }

    public static Dialog latestAlert() {
        return ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks a button of a framework or a support library alert.
     */
    public static void click(Dialog dialog, int which) {
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }
}
