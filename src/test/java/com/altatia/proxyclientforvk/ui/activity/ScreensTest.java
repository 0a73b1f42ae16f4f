/*
 * Tests single screens started with an intent, running under Robolectric against the stub server
 * after logging in. The screens cover link resolving, photo saving, replying, asking a question,
 * the blocked screen, welcome, community, speed test, voice messages and earning gold with no ad.
 * The start helper points the intent at the screen's class, runs the full setup lifecycle and then
 * idles. Results are read from the activities each shadow started, from toasts and from the calls
 * the stub recorded.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.TestSupport;
import com.altatia.proxyclientforvk.network.WebService;
import com.altatia.proxyclientforvk.stub.StubServer;
import com.altatia.proxyclientforvk.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Map;

import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static com.altatia.proxyclientforvk.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens MainActivity, its drawer and its notifications open.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.useStubServer();
        TestSupport.logIn();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Callers pass intents that carry only extras. setClass fills in the component and returns
        // the same intent, so it can be chained into buildActivity.
        T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        idle();
        return activity;
    }

    private static void click(Activity activity, int id) {
        // Idling after the click lets any request the click sent get its answer before the caller
        // asserts.
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void outsideLinkIsResolvedThroughVkAndOpenedInTheBrowser() {
        // The target address sits percent-encoded in the "to" parameter. The screen resolves it
        // through the server, opens the decoded address in a browser and finishes.
        OpenUrlActivity activity = start(OpenUrlActivity.class,
                new Intent().putExtra("url", "https://vk.com/away.php?to=https%3A%2F%2Fexample.org%2Fnews"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());
        assertTrue(activity.isFinishing());

        Intent link = new Intent(RuntimeEnvironment.getApplication(), OpenUrlActivity.class).putExtra("url", "https://vk.com/away.php?to=https%3A%2F%2Fexample.org");
        // Replacing "/app/" with "/gone/" in the API URL makes the resolve request fail. The
        // screen must then show the error toast and still finish.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(PreferenceHelper.KEY_API_URL, server.serverUrl().replace("/app/", "/gone/")).commit();
        OpenUrlActivity failed = start(OpenUrlActivity.class, link);
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());

        // closed before the answer: nothing opens
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(PreferenceHelper.KEY_API_URL, server.apiUrl()).commit();
        // The IO scheduler is replaced with a TestScheduler, so the resolve request runs only at
        // triggerActions, after the activity is already destroyed. The null next activity below
        // shows that the late answer opens nothing.
        final TestScheduler network = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return network;
            }
        });
        ActivityController<OpenUrlActivity> closed = Robolectric.buildActivity(OpenUrlActivity.class, link).setup();
        closed.pause().stop().destroy();
        network.triggerActions();
        idle();
        assertEquals(null, shadowOf(closed.get()).getNextStartedActivity());
    }

    @Test
    public void photoIsSavedToTheDownloadFolder() {
        // Both storage permissions are granted, so the save button goes straight to the download
        // instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String url = server.serverUrl().replace("/app/", "/photos/ivan.png");
        PhotoActivity activity = start(PhotoActivity.class, new Intent().putExtra("extraUrl", url));
        click(activity, R.id.save);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // Exactly one request is queued. Its destination is the download folder plus the last path
        // segment of the photo URL: "/ivan.png".
        assertEquals(PreferenceHelper.getInstance().getDownloadFolder() + "/ivan.png",
                shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath());
    }

    @Test
    public void replyShowsTheWholeMessageAndSendsTheAnswer() {
        // The text view ends up with a longer text than the extraMessage value, so the screen
        // shows the whole message, not the preview passed in.
        SendMessageActivity activity = start(SendMessageActivity.class, new Intent().putExtra("extraId", "1")
                .putExtra("extraUserId", 1002L).putExtra("extraMessage", "Привет!").putExtra("extraName", "Мария")
                .putExtra("extraRandomId", "1500"));
        assertEquals("Привет! Как дела?", ((TextView) activity.findViewById(R.id.text)).getText().toString());
        ((EditText) activity.findViewById(R.id.editTextMessage)).setText("Хорошо");
        click(activity, R.id.buttonReply);
        // peer_id comes from extraUserId, and random_id is passed through unchanged from
        // extraRandomId.
        Map<String, String> sent = server.lastCall("messages.send");
        assertEquals("1002", sent.get("peer_id"));
        assertEquals("Хорошо", sent.get("message"));
        assertEquals("1500", sent.get("random_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void questionGoesToTheAppsCommunity() {
        // A plain Activity is enough to call sendQuestion. The intent it starts is then fed back
        // into start to open the reply screen.
        Activity asker = Robolectric.buildActivity(Activity.class).setup().get();
        com.altatia.proxyclientforvk.util.AppUtil.sendQuestion(asker);
        SendMessageActivity activity = start(SendMessageActivity.class, shadowOf(asker).getNextStartedActivity());
        assertEquals("Задать вопрос", ((TextView) activity.findViewById(R.id.buttonReply)).getText().toString());
        ((EditText) activity.findViewById(R.id.editTextMessage)).setText("Как сменить прокси?");
        click(activity, R.id.buttonReply);
        // In question mode the peer id is fixed by the screen, not taken from an extra.
        assertEquals("-147071985", server.lastCall("messages.send").get("peer_id"));
    }

    @Test
    public void blockedUserCanWriteToSupport() {
        BlockedActivity activity = start(BlockedActivity.class, new Intent());
        click(activity, R.id.buttonContact);
        // The started intent wraps the mail intent in EXTRA_INTENT. The checks read the recipient
        // from the data's scheme-specific part and the user line from the body.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User = id1001"));
    }

    @Test
    public void welcomeScreenClosesOnItsButton() {
        WelcomeActivity activity = start(WelcomeActivity.class, new Intent());
        click(activity, R.id.buttonStart);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void joiningTheCommunityOpensItsPage() {
        CommunityActivity activity = start(CommunityActivity.class, new Intent());
        // Joining opens MainActivity on the community page and finishes this screen.
        click(activity, R.id.buttonJoin);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://m.vk.com/proxyclient", main.getStringExtra("extraUrl"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void speedTestShowsTheSpeedOnceThePageSourceArrives() throws Exception {
        TestActivity activity = start(TestActivity.class, new Intent());
        // The speed test first loads the mobile start page. When that page finishes, it loads a
        // javascript URL that passes the page source to HtmlViewer.showHTML.
        assertEquals("https://m.vk.com/", shadowOf(activity.webView).getLastLoadedUrl());
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://m.vk.com/");
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().startsWith("javascript:window.HtmlViewer.showHTML"));

        Object page = shadowOf(activity.webView).getJavascriptInterface("HtmlViewer");
        // The HtmlViewer object is called through reflection, the way page script would call it.
        // setAccessible lets the call succeed even when the interface class is not public.
        Method showHtml = page.getClass().getMethod("showHTML", String.class);
        showHtml.setAccessible(true);
        // The body is padded with 20480 'x' characters, made by replacing the NULs of a fresh char
        // array, so the page has a measurable size.
        showHtml.invoke(page, "<html><body>" + new String(new char[20480]).replace('\0', 'x') + "</body></html>");
        idle();
        // The pattern accepts either '.' or ',' before the single decimal digit, because the
        // separator depends on the locale.
        assertTrue(activity.getSupportActionBar().getTitle().toString().matches("Скорость: [0-9]+[.,][0-9] КБ/с"));

        // a timed-out image leaves the page as it is; the page timing out loads it again
        shadowOf(activity.webView).pushEntryToHistory("https://m.vk.com/");
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView,
                BrowsingTest.WebViewHitTest.request("https://m.vk.com/images/logo.png", false), BrowsingTest.WebViewHitTest.timeout());
        // The last load is still the injected script, so the failed image caused no reload.
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().startsWith("javascript:"));
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView,
                BrowsingTest.WebViewHitTest.request("https://m.vk.com/", true), BrowsingTest.WebViewHitTest.timeout());
        assertEquals("https://m.vk.com/", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void recordedVoiceMessageIsSentAsAnAttachment() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceMessageActivity activity = start(VoiceMessageActivity.class, new Intent().putExtra("extraUserId", "1002"));
        // The first click starts recording. The test then writes four bytes into the cache file
        // the screen records into, so a non-empty file exists when the second click stops
        // recording and sends.
        click(activity, R.id.buttonRecord);
        try (FileOutputStream recording = new FileOutputStream(activity.getCacheDir() + "/voice_message.m4a")) {
            recording.write(new byte[]{1, 2, 3, 4});
        }
        click(activity, R.id.buttonRecord);

        Map<String, String> sent = server.lastCall("messages.send");
        assertEquals("1002", sent.get("peer_id"));
        // The attachment is the uploaded document's reference, "doc" followed by owner and id.
        // getDoc on the same pair shows the stub stored it under the recording's file name.
        assertEquals("doc1001_6", sent.get("attachment"));
        assertEquals("voice_message.m4a", WebService.service.getDoc("1001_6").toBlocking().first().getResponse().get(0).getTitle());
        assertEquals(activity.getString(R.string.voice_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void earningGoldWithoutAnAdSaysSoAndCloses() {
        WatchAdActivity activity = start(WatchAdActivity.class, new Intent());
        // After 20 units of advance with no ad loaded, the screen shows no_ad_available and
        // finishes.
        TestSupport.advance(20);
        assertEquals(activity.getString(R.string.no_ad_available), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
