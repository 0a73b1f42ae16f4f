/*
 * Starts MainActivity against the StubServer in several states and checks where it ends up: the
 * page it loads, the system proxy properties, the stored login, the header and the stored proxy.
 * Some tests start logged out, so the login page opens; others log in through TestSupport first.
 * Logging in and out happens by visiting the redirect and logout addresses, which the activity
 * watches for. The proxy tests seed the stored host or the server's recommended one before the
 * start, and then read ProxyStorage. The last tests pass Intents at the start or later through an
 * ActivityController to see where links are opened.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.altatia.proxyclientforvk.ProxyClient;
import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.TestSupport;
import com.altatia.proxyclientforvk.model.ProxyStorage;
import com.altatia.proxyclientforvk.stub.StubServer;
import com.altatia.proxyclientforvk.util.AppUtil;
import com.altatia.proxyclientforvk.util.AuthInfo;
import com.altatia.proxyclientforvk.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.altatia.proxyclientforvk.TestSupport.TOKEN;
import static com.altatia.proxyclientforvk.TestSupport.idle;
import static com.altatia.proxyclientforvk.TestSupport.latestAlert;
import static com.altatia.proxyclientforvk.TestSupport.loadedUrl;
import static com.altatia.proxyclientforvk.TestSupport.message;
import static com.altatia.proxyclientforvk.TestSupport.startMain;
import static com.altatia.proxyclientforvk.TestSupport.visit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, the login and its check, logout, the recommended proxy and the links MainActivity
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Start of the login page address; tests check that the loaded page begins with it.
     */
    private static final String OAUTH = "https://oauth.vk.com/authorize?";
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.useStubServer();
    }

    /**
     * Reads a text view from the navigation view's first header view.
     */
    private static String header(MainActivity activity, int id) {
        return ((TextView) activity.navigationView.getHeaderView(0).findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartRoutesThroughTheProxyAndOpensTheLoginPage() {
        // A first start with no login opens the login page, sets the system proxy properties,
        // reports one track_visitor visit and leaves ads on but start ads off.
        MainActivity activity = startMain(new Intent());
        assertTrue(loadedUrl(activity).startsWith(OAUTH));
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("https.proxyPort"));
        assertEquals(1, server.count("track_visitor"));
        assertTrue(ProxyClient.getInstance().isAdsEnabled());
        assertFalse(ProxyClient.getInstance().isStartAdsEnabled());
    }

    @Test
    public void loginByTheRedirectFillsTheHeaderAndTheProfileCache() {
        MainActivity activity = startMain(new Intent());
        // The redirect's fragment carries access_token and user_id; visiting it is what logs the
        // user in.
        visit(activity, "https://oauth.vk.com/blank.html#access_token=" + TOKEN + "&expires_in=0&user_id=1001");

        assertEquals(TOKEN, AuthInfo.getInstance().getToken());
        assertEquals("Иван Петров", header(activity, R.id.textName));
        assertEquals("id1001", header(activity, R.id.textId));
        assertEquals("Иван Петров", AppUtil.getStoredProfile(1001).getName());
        assertEquals("https://m.vk.com/feed", loadedUrl(activity));
        // After this first login the feed is loaded and WelcomeActivity is started.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedLoginIsCheckedAndOpensTheFeed() {
        TestSupport.logIn();
        MainActivity activity = startMain(new Intent());
        assertEquals("https://m.vk.com/feed", loadedUrl(activity));
        assertEquals("Иван Петров", header(activity, R.id.textName));
        assertEquals("id1001", header(activity, R.id.textId));
    }

    @Test
    public void rejectedStoredTokenIsClearedAndTheLoginPageOpens() {
        // The server rejects this token at the check, so it is cleared and the login page opens.
        AuthInfo.getInstance().update("expired-token", 1001);
        MainActivity activity = startMain(new Intent());
        assertNull(AuthInfo.getInstance().getToken());
        assertTrue(loadedUrl(activity).startsWith(OAUTH));
    }

    @Test
    public void blockedUserGetsTheBlockedScreen() {
        MainActivity activity = startMain(new Intent());
        // The server reports user 1003 as blocked, so the activity finishes and starts
        // BlockedActivity.
        visit(activity, "https://oauth.vk.com/blank.html#access_token=any&user_id=1003");
        assertTrue(activity.isFinishing());
        Intent next;
        // Skips the other started activities; if BlockedActivity never comes,
        // getNextStartedActivity returns null and the loop throws.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(BlockedActivity.class.getName()));
    }

    @Test
    public void logoutUnregistersPushesWithTheOldTokenAndClearsTheLogin() {
        TestSupport.logIn();
        // A PIN is set so the test can see that logout clears it too.
        PreferenceHelper.getInstance().setPin("1234");
        MainActivity activity = startMain(new Intent());
        TestSupport.visit(activity, "https://m.vk.com/logout?act=logout&hash=abc");

        // Unregistering from pushes uses the token from before logout, so it must happen before
        // the token is cleared.
        assertEquals(TOKEN, server.lastCall("account.unregisterDevice").get("access_token"));
        assertNull(AuthInfo.getInstance().getToken());
        assertNull(PreferenceHelper.getInstance().getPin());
        assertTrue(loadedUrl(activity).startsWith(OAUTH));
    }

    @Test
    public void recommendedProxyOnTheServerListReplacesTheStoredOneSilently() {
        // The stored host differs from the recommended one, which is on the server's list, so it
        // is replaced along with port and default without a dialog.
        ProxyStorage.setProxyHost(application(), "127.0.0.2");
        startMain(new Intent());
        assertEquals("127.0.0.1", ProxyStorage.getProxyHost(application()));
        assertEquals(3128, ProxyStorage.getProxyPort(application()));
        assertEquals("127.0.0.1", ProxyStorage.getProxyHostDefault(application()));
    }

    @Test
    public void recommendedProxyOffTheListIsOfferedAndTakenOnOk() {
        // Changing the recommended host to one off the server's list makes the app ask before
        // taking it.
        server.seed().getAsJsonObject("recommended_proxy").getAsJsonObject("proxy").addProperty("ip", "127.0.0.5");
        ProxyStorage.setProxyHost(application(), "127.0.0.2");
        MainActivity activity = startMain(new Intent());

        Dialog dialog = latestAlert();
        assertTrue(message(dialog).contains("127.0.0.5:3128"));
        TestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Agreeing stores the new host, applies it to the system proxy properties and shows the
        // if_proxy_not_works toast.
        assertEquals("127.0.0.5", ProxyStorage.getProxyHost(activity));
        assertEquals("127.0.0.5", System.getProperty("http.proxyHost"));
        assertEquals(activity.getString(R.string.if_proxy_not_works), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverInfoIsShownOnceFromTheFourthLaunch() {
        // Three launches are recorded, so this start is the fourth, and it shows the server's info
        // text and stores its number.
        PreferenceManager.getDefaultSharedPreferences(application()).edit().putInt("appLaunches", 3).commit();
        startMain(new Intent());
        assertEquals(server.seed().getAsJsonObject("recommended_proxy").getAsJsonObject("info").get("text").getAsString(),
                message(latestAlert()));
        assertEquals(2, ProxyStorage.getInfoNumber(application()));
    }

    @Test
    public void linkFromOutsideOpensItsMobilePageAfterTheCheck() {
        TestSupport.logIn();
        // A link from outside is held until the check ends with the feed, then opened as its
        // mobile page.
        MainActivity activity = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/id1002")));
        visit(activity, "https://m.vk.com/feed");
        assertEquals("https://m.vk.com/id1002", loadedUrl(activity));
    }

    @Test
    public void newIntentsOpenVkPagesHereAndOtherLinksOutside() {
        TestSupport.logIn();
        // The controller is kept so new intents can be passed to the running activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // An extraUrl to a VK page is loaded here as its mobile page.
        controller.newIntent(new Intent().putExtra("extraUrl", "https://vk.com/fave"));
        assertEquals("https://m.vk.com/fave", loadedUrl(controller.get()));

        // A link to another site starts OpenUrlActivity with the address in its url extra.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page")));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(OpenUrlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://example.org/page", next.getStringExtra("url"));
    }

    private static android.app.Application application() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
