/*
 * Robolectric tests that pin down rules the app relies on: turning a VK OAuth redirect into a
 * login, reading server timestamps, classifying proxy servers by their last update, hiding ads
 * when the pro app is present, and telling a scroll from a tap in MyWebView.
 * TestSupport.useStubServer() runs before every test, so the server-backed checks answer from
 * whatever it sets up. The listener appends each profile that AppUtil.parseAuthUrl delivers to the
 * loaded list, and the login tests read that list to see whether a profile arrived.
 */
package com.altatia.proxyclientforvk.util;

import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.altatia.proxyclientforvk.OnProfileLoadedListener;
import com.altatia.proxyclientforvk.TestSupport;
import com.altatia.proxyclientforvk.model.Profile;
import com.altatia.proxyclientforvk.model.Server;
import com.altatia.proxyclientforvk.network.WebService;
import com.altatia.proxyclientforvk.ui.component.MyWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * JUnit builds a new RulesTest for each test method, so this list starts empty in every test;
     * the isEmpty check in the second login test depends on that.
     */
    private final List<Profile> loaded = new ArrayList<>();
    private final OnProfileLoadedListener listener = new OnProfileLoadedListener() {
        @Override
        public void onProfileLoaded(Profile profile) {
            loaded.add(profile);
        }
    };

    @Before
    public void setUp() {
        TestSupport.useStubServer();
    }

    @Test
    public void redirectWithTokenAndIdLogsInAndLoadsTheProfile() {
        // Success needs both access_token and user_id in the fragment. Reading loaded.get(0) right
        // after the call means the test expects the profile for user 1002 to be delivered before
        // parseAuthUrl returns.
        assertTrue(AppUtil.parseAuthUrl("https://oauth.vk.com/blank.html#access_token=token-of-maria&expires_in=0&user_id=1002", listener).isSuccess());
        assertEquals("token-of-maria", AuthInfo.getInstance().getToken());
        assertEquals(1002, AuthInfo.getInstance().getId());
        assertEquals("Мария Соколова", loaded.get(0).getName());
    }

    @Test
    public void redirectWithoutTokenOrIdKeepsTheStoredLogin() {
        TestSupport.logIn();
        // Three failing inputs: a token with no user_id, an error with a user_id but no token, and
        // a URL that is not the OAuth redirect at all.
        assertFalse(AppUtil.parseAuthUrl("https://oauth.vk.com/blank.html#access_token=token-of-maria", listener).isSuccess());
        assertFalse(AppUtil.parseAuthUrl("https://oauth.vk.com/blank.html#error=access_denied&user_id=1002", listener).isSuccess());
        assertFalse(AppUtil.parseAuthUrl("https://m.vk.com/feed", listener).isSuccess());
        // A failed parse must leave the login stored by TestSupport.logIn() untouched and must not
        // deliver any profile.
        assertEquals(TestSupport.TOKEN, AuthInfo.getInstance().getToken());
        assertEquals(TestSupport.USER_ID, AuthInfo.getInstance().getId());
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void serverDatesAreReadWithoutTheirFractionAndOtherTextIsNone() throws Exception {
        // The expected Date is parsed in the JVM's default time zone, so this holds only if
        // DateUtil reads the server text in that same zone and drops the six-digit fraction.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2017-06-01 10:20:30"),
                DateUtil.parseDateTime("2017-06-01 10:20:30.000000"));
        // A day-first dotted date and a null input both give null rather than throwing.
        assertNull(DateUtil.parseDateTime("01.06.2017"));
        assertNull(DateUtil.parseDateTime(null));
    }

    @Test
    public void proxyServersAreHealthyStuckOrSilentByTheirLastUpdate() {
        // toBlocking().first() waits for the RxJava Observable's first emission. The three
        // expectations depend on the order and update ages of the servers the stub returns.
        ArrayList<Server> servers = WebService.service.getServers().toBlocking().first();
        assertEquals(Server.STATUS_OK, servers.get(0).getStatus());
        assertEquals(Server.STATUS_STUCK, servers.get(1).getStatus());
        assertEquals(Server.STATUS_NOT_RESPONDING, servers.get(2).getStatus());
    }

    @Test
    public void adsAreHiddenOnlyWhenTheProAppIsInstalled() {
        // Without a package named com.altatia.proxyclientforvk.pro, ads are shown.
        assertFalse(AppUtil.isHideAds());
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.altatia.proxyclientforvk.pro";
        // Robolectric's shadow package manager registers the package, so isHideAds can find it
        // without a real install.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
        assertTrue(AppUtil.isHideAds());
        // Ads being hidden does not make this a VIP build; the two flags are separate.
        assertFalse(AppUtil.isVipBuild());
    }

    @Test
    public void aTouchThatMovesIsAScrollAndOneThatDoesNotIsATap() {
        MyWebView webView = new MyWebView(RuntimeEnvironment.getApplication());
        // The finger moves 60 pixels between down and up, so the gesture must count as a scroll.
        touch(webView, MotionEvent.ACTION_DOWN, 100);
        touch(webView, MotionEvent.ACTION_MOVE, 160);
        touch(webView, MotionEvent.ACTION_UP, 160);
        assertTrue(webView.isScrolling());
        // A new gesture that moves 1 pixel must clear the scroll state left by the previous
        // gesture, so the threshold lies somewhere between 1 and 60 pixels.
        touch(webView, MotionEvent.ACTION_DOWN, 100);
        touch(webView, MotionEvent.ACTION_UP, 101);
        assertFalse(webView.isScrolling());
    }

    private static void touch(MyWebView webView, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, x stays at 50 and metaState is 0, so only the
        // action and y differ between calls.
        webView.onTouchEvent(MotionEvent.obtain(now, now, action, 50, y, 0));
    }
}
