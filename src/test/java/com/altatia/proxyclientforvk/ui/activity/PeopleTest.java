/*
 * Tests ChatActivity's people feed under Robolectric, with requests answered by the stub server.
 * Setup logs in, loads the signed-in profile through WebService and stores it in AuthInfo before
 * any activity is built. Each test then starts the activity, drives it through views, dialogs or
 * lifecycle calls, and checks the screen, the gold kept by PreferenceHelper, and the calls the
 * stub recorded. Gold is set before the activity starts or while it is stopped, so the screen
 * picks up the value on creation or on resume.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.TestSupport;
import com.altatia.proxyclientforvk.model.Profile;
import com.altatia.proxyclientforvk.network.WebService;
import com.altatia.proxyclientforvk.stub.StubServer;
import com.altatia.proxyclientforvk.util.AuthInfo;
import com.altatia.proxyclientforvk.util.PreferenceHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.altatia.proxyclientforvk.TestSupport.idle;
import static com.altatia.proxyclientforvk.TestSupport.latestAlert;
import static com.altatia.proxyclientforvk.TestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The people feed, its gold, and the ad slot it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    /**
     * Stub server for this test; its lastCall and count show which requests the activity sent and
     * with what parameters.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // The stub is installed first so that logIn and the profile request below both go to it.
        server = TestSupport.useStubServer();
        TestSupport.logIn();
        // toBlocking().first() waits for the single response, and get(0) takes the first profile
        // in it.
        Profile me = WebService.service.loadUserProfile(TestSupport.USER_ID).toBlocking().first().getResponse().get(0);
        AuthInfo.getInstance().setProfile(me);
    }

    private ChatActivity start() {
        // setup() runs create, start and resume; visible() attaches the window so views can be
        // clicked and laid out.
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().visible().get();
        // Lets work posted during startup finish, so the feed is filled before the caller asserts.
        idle();
        return activity;
    }

    private static TextView name(ChatActivity activity, int position) {
        RecyclerView list = activity.recyclerView;
        // RecyclerView creates no holders until it is measured and laid out. A 1000 by 3000 box is
        // tall enough for every cell, so findViewHolderForAdapterPosition returns a holder instead
        // of null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.name);
    }

    @Test
    public void feedListsThePeopleAfterTheAddCell() {
        ChatActivity activity = start();
        // Three items: the add cell at position 0, followed by the two people the stub returns.
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.add_yourself), name(activity, 0).getText().toString());
        assertEquals("Мария Соколова", name(activity, 1).getText().toString());
    }

    @Test
    public void addingYourselfCostsTenGoldAndPutsYouFirst() {
        // 15 gold minus the cost of 10 leaves the 5 asserted below.
        PreferenceHelper.getInstance().increaseGold(15);
        ChatActivity activity = start();
        ((android.view.View) name(activity, 0).getParent()).performClick();
        // Lets the add request finish so the list refresh and the toast have taken place.
        idle();
        assertEquals(5, PreferenceHelper.getInstance().getGold());
        assertEquals("Иван", server.lastCall("add_to_people").get("name"));
        // The added user appears at position 1, directly after the add cell.
        assertEquals("Иван", name(activity, 1).getText().toString());
        assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutEnoughGoldTheFeedOffersToEarnIt() {
        // No gold is granted here, so clicking the add cell takes the shortfall path and opens an
        // alert.
        ChatActivity activity = start();
        ((android.view.View) name(activity, 0).getParent()).performClick();
        Dialog dialog = latestAlert();
        assertEquals(activity.getString(R.string.need_more_gold), message(dialog));
        // The positive button leads to WatchAdActivity, and no add request is ever sent.
        TestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(WatchAdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, server.count("add_to_people"));
    }

    @Test
    public void tappingAPersonOffersTheirProfileOrAMessage() {
        ChatActivity activity = start();
        ((android.view.View) name(activity, 1).getParent()).performClick();
        idle();
        // The profile dialog is found by its "profile" tag; its send button opens MainActivity on
        // a mail page for that person and finishes the feed.
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("profile");
        dialog.getView().findViewById(R.id.buttonSendMessage).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://m.vk.com/mail?act=show&peer=1002", intent.getStringExtra("extraUrl"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void earnedGoldIsCelebratedOnReturn() {
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        // The activity is stopped before gold is added, so the new amount can reach the screen
        // only through restart and resume.
        controller.pause().stop();
        PreferenceHelper.getInstance().increaseGold(10);
        controller.restart().resume();
        idle();
        assertEquals("10", controller.get().textViewGold.getText().toString());
        // you_earned is formatted with the 10 gold gained while the activity was stopped.
        assertEquals(String.format(controller.get().getString(R.string.you_earned), 10), message(latestAlert()));
    }

    @Test
    public void ownAdIsShownAndItsClickOpensTheLinkAndIsCounted() {
        ChatActivity activity = start();
        WebView ownAd = (WebView) activity.adsLayout.findViewById(R.id.ownAd);
        assertEquals(0xff4a76a8, shadowOf(ownAd).getBackgroundColor());
        // given as it is: the colour's "#" would end data read as a URL
        assertEquals(server.seed().getAsJsonObject("own_ad").get("ad").getAsString(), shadowOf(ownAd).getLastLoadDataWithBaseURL().data);
        // The click goes to the touchInterceptor view rather than the WebView. It opens the
        // landing link and records one ad_click.
        activity.adsLayout.findViewById(R.id.touchInterceptor).performClick();
        idle();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(server.serverUrl() + "landing", link.getDataString());
        assertEquals(1, server.count("ad_click"));
    }

    @Test
    public void failedBannerIsRetriedUntilTheScreenCloses() {
        // With own_ad removed from the seed, the stub has no own ad to return, and the test
        // exercises the banner failure path.
        server.seed().remove("own_ad");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup().visible();
        idle();
        AdListener banner = ((AdView) controller.get().adsLayout.findViewById(R.id.adView)).getAdListener();
        banner.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        // Two own_ad requests in total: the first at startup, then the retry that runs after the
        // failed banner and 5 units of advance.
        TestSupport.advance(5);
        assertEquals(2, server.count("own_ad"));

        banner.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        // After a second failure the activity is destroyed. The count stays at 2, so the retry
        // scheduled by that failure never runs once the screen is gone.
        controller.pause().stop().destroy();
        TestSupport.advance(5);
        assertEquals(2, server.count("own_ad"));
    }
}
