/*
 * Starts MainActivity logged in on the feed and works the drawer through its views. Menu items are
 * fired with performIdentifierAction, header buttons with performClick, and dialogs are filled in
 * through their views. Each action is followed by idle, so its dialogs, page loads and started
 * activities can be checked right after. The menu button test drags the button with raw touch
 * events, then starts a second activity to check that the position was stored. The same test then
 * taps the voice message button on a dialog page.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.app.Dialog;
import android.app.Activity;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.TestSupport;
import com.altatia.proxyclientforvk.ui.ChatDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.altatia.proxyclientforvk.TestSupport.idle;
import static com.altatia.proxyclientforvk.TestSupport.latestAlert;
import static com.altatia.proxyclientforvk.TestSupport.loadedUrl;
import static com.altatia.proxyclientforvk.TestSupport.startMain;
import static com.altatia.proxyclientforvk.TestSupport.visit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer: its menu, the header's buttons, the tooltip tour, and the floating buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.useStubServer();
        TestSupport.logIn();
        activity = startMain(new Intent());
        visit(activity, "https://m.vk.com/feed");
    }

    private void select(int itemId) {
        // Fires the item as a tap on it would, and idle lets the resulting load or dialog appear.
        activity.navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private String nextStarted() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private void click(int headerButton) {
        // The buttons sit in the navigation view's first header view.
        activity.navigationView.getHeaderView(0).findViewById(headerButton).performClick();
        idle();
    }

    @Test
    public void menuItemsOpenTheirPages() {
        // Menu items either load a page in the WebView, start an activity, or only ask first, as
        // logout does here.
        select(R.id.action_bookmarks);
        assertEquals("https://m.vk.com/fave", loadedUrl(activity));
        select(R.id.action_community);
        assertEquals("https://m.vk.com/proxyclient", loadedUrl(activity));
        select(R.id.action_cooperation);
        // The cooperation item both loads its page and shows the cooperation_info alert over it.
        assertEquals("https://contact.example/cooperation", loadedUrl(activity));
        assertEquals(activity.getString(R.string.cooperation_info), TestSupport.message(latestAlert()));
        select(R.id.action_settings);
        assertEquals(NewSettingsActivity.class.getName(), nextStarted());
        select(R.id.action_rate);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("id=com.altatia.proxyclientforvk"));
        select(R.id.action_logout);
        assertEquals(activity.getString(R.string.really_exit_app), TestSupport.message(latestAlert()));
    }

    @Test
    public void headerButtonsCopyReloadAndScrollThePage() {
        visit(activity, "https://m.vk.com/id1002");
        click(R.id.buttonCopyLink);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is the page last visited.
        assertEquals("https://m.vk.com/id1002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Loaded directly, so the refresh below must go back to the page last visited rather than
        // reload this one.
        activity.webView.loadUrl("https://m.vk.com/other");
        click(R.id.buttonRefresh);
        assertEquals("https://m.vk.com/id1002", loadedUrl(activity));

        activity.webView.scrollTo(0, 500);
        click(R.id.buttonUp);
        // The up button scrolls the WebView back to the top.
        assertEquals(0, activity.webView.getScrollY());
    }

    @Test
    public void openLinkTakesVkAddressesToTheirMobilePages() {
        click(R.id.buttonOpenLink);
        // A VK address typed without a scheme is opened as its mobile https page, while another
        // site's address passes through unchanged; both come out as a started activity's extraUrl.
        openLink("vk.com/id5");
        assertEquals("https://m.vk.com/id5", shadowOf(activity).getNextStartedActivity().getStringExtra("extraUrl"));

        click(R.id.buttonOpenLink);
        openLink("http://example.org/vk");
        assertEquals("http://example.org/vk", shadowOf(activity).getNextStartedActivity().getStringExtra("extraUrl"));
    }

    private void openLink(String text) {
        Dialog dialog = latestAlert();
        // The dialog's text field is found by searching its views, then the positive button is
        // clicked.
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        TestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search in child order; returns the first EditText found, or null when there is
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void chatDialogOpensTheChatPageOrThePeopleFeed() {
        select(R.id.action_chat);
        // The chat button loads the chat app page and shows chat_info; the feed button starts
        // ChatActivity instead.
        chatDialog().findViewById(R.id.buttonChat).performClick();
        idle();
        assertTrue(loadedUrl(activity).startsWith("https://m.vk.com/appYOUR_VK_CHAT_APP_ID_-147071985"));
        assertEquals(activity.getString(R.string.chat_info), TestSupport.message(latestAlert()));

        select(R.id.action_chat);
        chatDialog().findViewById(R.id.buttonFeed).performClick();
        assertEquals(ChatActivity.class.getName(), nextStarted());
    }

    private View chatDialog() {
        // The menu item shows ChatDialog as a fragment under the tag chat; its root view holds
        // both buttons.
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("chat");
        assertTrue(fragment instanceof ChatDialog);
        return fragment.getView();
    }

    @Test
    public void supportShowsTheServersAnswersAndAsksInTheCommunity() {
        select(R.id.action_support);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), intent.getComponent().getClassName());

        // setup takes the activity through create, start and resume, and idle lets the server's
        // answers be added to the list.
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, intent).setup().get();
        idle();
        // the intro, the progress and each of the three questions with its answer
        assertEquals(8, support.layoutQuestions.getChildCount());
        support.findViewById(R.id.buttonAsk).performClick();
        // Ask finishes with RESULT_OK, and delivering that result to the main activity opens the
        // community's write page.
        assertEquals(Activity.RESULT_OK, shadowOf(support).getResultCode());

        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("https://m.vk.com/write-147071985?gml=1", loadedUrl(activity));
    }

    @Test
    public void firstMenuOpeningShowsTheTooltipTour() {
        // Opened without animation; while the tour runs the drawer is locked open, and it is
        // unlocked only after all four tips are dismissed.
        activity.drawerLayout.openDrawer(GravityCompat.END, false);
        idle();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, activity.drawerLayout.getDrawerLockMode(GravityCompat.END));
        for (int tip = 0; tip < 4; tip++) {
            PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            popup.dismiss();
            idle();
        }
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLayout.getDrawerLockMode(GravityCompat.END));
    }

    @Test
    public void movedMenuButtonIsWhereItWasAfterARestartAndATapStillClicks() {
        View button = activity.buttonMenu;
        float x = button.getX();
        float y = button.getY();
        // Down at the button's position plus 10 and up at minus 90 and minus 190 is a drag by 100
        // and 200, so the button ends 100 to the left and 200 up, and being a drag it does not
        // open the drawer.
        touch(button, MotionEvent.ACTION_DOWN, x + 10, y + 10);
        touch(button, MotionEvent.ACTION_MOVE, x - 90, y - 190);
        touch(button, MotionEvent.ACTION_UP, x - 90, y - 190);
        assertEquals(x - 100, button.getX(), 0.5);
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.END));

        // A new activity reads back the stored position.
        MainActivity restarted = startMain(new Intent());
        assertEquals(x - 100, restarted.buttonMenu.getX(), 0.5);
        assertEquals(y - 200, restarted.buttonMenu.getY(), 0.5);

        visit(restarted, "https://m.vk.com/mail?act=show&peer=1002");
        // A dialog page shows the voice message button; down and up at the same point count as a
        // tap.
        assertEquals(View.VISIBLE, restarted.buttonVoiceMessage.getVisibility());
        touch(restarted.buttonVoiceMessage, MotionEvent.ACTION_DOWN, 1, 1);
        touch(restarted.buttonVoiceMessage, MotionEvent.ACTION_UP, 1, 1);
        Intent voice = shadowOf(restarted).getNextStartedActivity();
        assertEquals(VoiceMessageActivity.class.getName(), voice.getComponent().getClassName());
        // The peer from the page's address is passed on as a String extra.
        assertEquals("1002", voice.getStringExtra("extraUserId"));
    }

    /**
     * The values go in as the event's x and y; with no offset applied, getRawX and getRawY return
     * the same values.
     */
    private static void touch(View view, int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        view.onTouchEvent(event);
        idle();
    }
}
