/*
 * Starts MainActivity logged in on the feed, then feeds the page's events to it through
 * Robolectric shadows and checks the activity's response. The events are link hits with
 * touchInterceptor clicks, the download listener, the chrome client's file chooser, touch events
 * on swipeRefresh, Back presses and load errors on the WebViewClient. Started activities are read
 * from the shadow's queue; setUp empties that queue first, so each test sees only what it caused
 * itself. The last two tests move TestSupport's clock forward to reach checks that run a while
 * after the start. WebViewHitTest builds the hit results, requests and errors these callbacks
 * take.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.app.Dialog;
import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.TestSupport;
import com.altatia.proxyclientforvk.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Collections;
import java.util.Map;

import static com.altatia.proxyclientforvk.TestSupport.idle;
import static com.altatia.proxyclientforvk.TestSupport.latestAlert;
import static com.altatia.proxyclientforvk.TestSupport.loadedUrl;
import static com.altatia.proxyclientforvk.TestSupport.message;
import static com.altatia.proxyclientforvk.TestSupport.startMain;
import static com.altatia.proxyclientforvk.TestSupport.visit;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What happens on the page: taps on links and photos, downloads, uploads, pull to refresh, Back,
 * load errors, and the checks that run a while after the start.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.useStubServer();
        TestSupport.logIn();
        // Storage permissions are granted before the activity is created.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // From here on the activity thinks the user is on the feed, which matters to Back and to
        // the pull to refresh test.
        activity = startMain(new Intent());
        visit(activity, "https://m.vk.com/feed");
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    /**
     * Throws a NullPointerException when nothing was started, which fails the test.
     */
    private String nextStarted() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tapsOnPhotosOpenThePhotoScreenAndOnOutsideLinksTheResolver() {
        // A link to a photo host opens PhotoActivity, a link to another site opens
        // OpenUrlActivity, and a VK page link stays in the WebView and starts nothing.
        shadowOf(activity.webView).setHitTestResult(WebViewHitTest.anchor("https://pp.userapi.com/c1/photo.jpg"));
        activity.touchInterceptor.performClick();
        assertEquals(PhotoActivity.class.getName(), nextStarted());

        shadowOf(activity.webView).setHitTestResult(WebViewHitTest.anchor("https://example.org/news"));
        activity.touchInterceptor.performClick();
        assertEquals(OpenUrlActivity.class.getName(), nextStarted());

        shadowOf(activity.webView).setHitTestResult(WebViewHitTest.anchor("https://m.vk.com/id1002"));
        activity.touchInterceptor.performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void documentLinkIsDownloadedUnderItsTitle() {
        // The arguments are the address, user agent, an empty content disposition, the MIME type
        // and a length of 100; the file name is not in the address, so it must come from the work
        // that idle completes.
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("https://vk.com/doc1001_5?hash=abc", "agent", "", "application/pdf", 100);
        idle();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals("Отчёт.pdf", request.getTitle().toString());
        // The request goes to the document's path built from its owner and id, 1001_5, not to the
        // address with its hash.
        assertTrue(request.getUri().toString().endsWith("/doc/1001_5"));
        // The file is saved in the download folder from PreferenceHelper under the document's
        // title.
        assertEquals(PreferenceHelper.getInstance().getDownloadFolder() + "/Отчёт.pdf", request.getDestination().getPath());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        // A one-element array lets the anonymous callback store the answer, since the local itself
        // must stay final.
        final Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        };
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null);
        AlertDialog chooser = (AlertDialog) latestAlert();
        // Item 0 is the file pick; it is started for a result and wrapped in a chooser.
        chooser.getListView().performItemClick(null, 0, 0);
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());

        Uri file = Uri.parse("content://media/external/images/1");
        // receiveResult routes the result by the intent that was started, so the callback gets
        // exactly the picked Uri.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);

        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null);
        // Cancelling the dialog still answers the callback, with an empty array, so the page is
        // not left waiting for a file.
        latestAlert().cancel();
        idle();
        assertEquals(0, picked[0].length);

        // a photo: with no camera app, then with one but no photo taken
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Reset to null so that an empty array below can only come from this new chooser.
        picked[0] = null;
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null);
        ((AlertDialog) latestAlert()).getListView().performItemClick(null, 1, 1);
        idle();
        // Item 1 is the photo; with no camera activity installed the callback gets an empty array
        // straight away.
        assertEquals(0, picked[0].length);

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        // Registers a camera activity for ACTION_IMAGE_CAPTURE so the photo item now starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        picked[0] = null;
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null);
        ((AlertDialog) latestAlert()).getListView().performItemClick(null, 1, 1);
        idle();
        Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // A cancelled capture with no data also ends in an empty array.
        shadowOf(activity).receiveResult(shot, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(0, picked[0].length);
    }

    @Test
    public void pullAtThePageTopReloadsIt() throws Exception {
        // This page is loaded behind the activity's back; the refresh below is expected to reload
        // the page last visited, the feed, not this one.
        activity.webView.loadUrl("https://m.vk.com/elsewhere");
        // Scrolled 300 pixels down, a pull must not start refreshing.
        activity.webView.scrollTo(0, 300);
        pull();
        assertFalse(activity.swipeRefresh.isRefreshing());

        activity.webView.scrollTo(0, 0);
        pull();
        assertTrue(activity.swipeRefresh.isRefreshing());
        // the layout calls its listener when the spinner's animation, which runs as it is drawn, ends
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is a private field of the support library's SwipeRefreshLayout, so this ties
        // the test to that library's internals; a renamed field makes getDeclaredField throw.
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefresh)).onRefresh();
        assertEquals("https://m.vk.com/feed", loadedUrl(activity));
    }

    private void pull() {
        // Every event shares one time, so the gesture takes no time at all.
        long now = SystemClock.uptimeMillis();
        // Each step is an action and a y value at fixed x 100: down at 50, moves to 60 and 700, up
        // at 700, a 650-pixel pull downwards.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 700},
                {MotionEvent.ACTION_UP, 700}}) {
            // The arguments are down time, event time, action, x, y and meta state.
            activity.swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 100, step[1], 0));
        }
    }

    @Test
    public void backLeavesForTheFeedThenAsksBeforeExitingAndOnceAsksForARating() {
        visit(activity, "https://m.vk.com/id1002");
        // With no WebView history, Back is left to the activity's own rules.
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        // The first Back from a page other than the feed loads the feed instead of asking to exit.
        assertEquals("https://m.vk.com/feed", loadedUrl(activity));

        activity.onBackPressed();
        // On the feed Back asks first; confirming finishes the activity and counts one showing of
        // the exit dialog.
        TestSupport.click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("exitDialogShow", 0));

        MainActivity again = startMain(new Intent());
        // The counter is set to 3 after the start, before Back reads it; at that count confirming
        // the exit shows the rating request instead of finishing.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("exitDialogShow", 3).commit();
        shadowOf(again.webView).setCanGoBack(false);
        again.onBackPressed();
        TestSupport.click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Dialog rate = latestAlert();
        assertEquals(again.getString(R.string.we_work_hard), message(rate));
        TestSupport.click(rate, DialogInterface.BUTTON_POSITIVE);
        // Agreeing opens the app's store page, and the activity stays open.
        assertEquals("market://details?id=com.altatia.proxyclientforvk", shadowOf(again).getNextStartedActivity().getDataString());
        assertFalse(again.isFinishing());
    }

    @Test
    public void tenthTimeoutInARowOffersToReportTheProblem() throws Exception {
        // errors in the first three seconds after a resume are not counted, by the wall clock
        Thread.sleep(3100);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // images that time out are not the page timing out
        for (int i = 0; i <= 10; i++)
            client.onReceivedError(activity.webView, WebViewHitTest.request("https://m.vk.com/images/photo.jpg", false), WebViewHitTest.timeout());
        idle();
        assertEquals("https://m.vk.com/feed", loadedUrl(activity));
        // Eleven main-frame timeouts, enough to pass the tenth, replace the page with the bundled
        // error page and show the report dialog.
        for (int i = 0; i <= 10; i++)
            client.onReceivedError(activity.webView, WebViewHitTest.request("https://m.vk.com/feed", true), WebViewHitTest.timeout());
        idle();
        assertEquals("file:///android_asset/error_page.html", loadedUrl(activity));
        Dialog dialog = latestAlert();
        assertEquals(activity.getString(R.string.if_proxy_not_works_reload), message(dialog));
        TestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Agreeing starts a chooser that wraps the mail Intent in EXTRA_INTENT; the mail's address
        // is the scheme-specific part of its data, and its text includes the proxy in use.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Proxy = 127.0.0.1:3128"));
    }

    @Test
    public void newerVersionOnTheServerPostsAnUpdateNotice() {
        // Moves TestSupport's clock by 10 so that the delayed version check runs.
        TestSupport.advance(10);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is the update notice; its content intent opens the app's
        // store page and the day's showing is recorded in PreferenceHelper.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.update_available), shadowOf(notification).getContentTitle());
        Intent store = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("https://play.google.com/store/apps/details?id=com.altatia.proxyclientforvk", store.getDataString());
        assertTrue(PreferenceHelper.getInstance().isShownCurrentVersionToday());
    }

    @Test
    public void userOutsideTheCommunityIsInvitedOnce() {
        visit(activity, "https://m.vk.com/im");
        // After moving the clock by 15, CommunityActivity is started, and started only once, since
        // the queue is then empty.
        TestSupport.advance(15);
        assertEquals(CommunityActivity.class.getName(), nextStarted());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(PreferenceHelper.getInstance().isShownCommunity());
    }

    /**
     * What the WebView reports about a touched link and a failed load.
     */
    static class WebViewHitTest {
        /**
         * SRC_ANCHOR_TYPE marks a plain link, which is what the touchInterceptor click reads as
         * the tapped address.
         */
        static WebView.HitTestResult anchor(String url) {
            return org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url);
        }

        /**
         * page becomes isForMainFrame, which the timeout test uses to tell a failing page from a
         * failing image.
         */
        static WebResourceRequest request(final String url, final boolean page) {
            return new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(url); }
                public boolean isForMainFrame() { return page; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
            };
        }

        /**
         * ERROR_TIMEOUT is the code the timeout counting test relies on.
         */
        static WebResourceError timeout() {
            return new WebResourceError() {
                public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
                public CharSequence getDescription() { return "timeout"; }
            };
        }
    }
}
