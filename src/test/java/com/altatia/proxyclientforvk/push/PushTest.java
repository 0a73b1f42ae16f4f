/*
 * Drives MyFirebaseMessagingService with RemoteMessage data maps, then checks three things: the
 * notification it posts under NOTIFY_ID, the profile and photo cache in AppUtil, and the calls the
 * StubServer records. setUp points the app at the server, logs in and builds the service once, and
 * every push in a test goes to that same instance. receive posts a message and then runs queued
 * work through idle, while arrive only posts, so several pushes can be waiting at once before any
 * of them finishes. The quick reply test feeds the notification's reply action intent into
 * MessageService and polls until the notification disappears. The OneSignal test goes through
 * OneSignal.handleNotificationOpen and reads the activity it starts or the VK call it makes.
 */
package com.altatia.proxyclientforvk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.altatia.proxyclientforvk.TestSupport;
import com.altatia.proxyclientforvk.model.Profile;
import com.altatia.proxyclientforvk.network.MessageService;
import com.altatia.proxyclientforvk.network.WebService;
import com.altatia.proxyclientforvk.stub.StubServer;
import com.altatia.proxyclientforvk.util.AppUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.altatia.proxyclientforvk.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes from VK through Firebase, the quick reply from their notification, and OneSignal's.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Returned by useStubServer; tests read its recorded calls through lastCall and its starting
     * data through seed.
     */
    private StubServer server;
    private NotificationManager notifications;
    /**
     * Created once per test, so successive pushes in one test reach the same service object.
     */
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        server = TestSupport.useStubServer();
        TestSupport.logIn();
        // Its shadow is what hands back posted notifications by id in shown().
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Posting and then idling means the notification has its final title and text when this
     * returns, even if the service had to fetch something first.
     */
    private void receive(String... keysAndValues) {
        arrive(keysAndValues);
        idle();
    }

    /**
     * The push comes in; what it waits for is still to arrive.
     */
    private void arrive(String... keysAndValues) {
        // The builder's argument is the sender address; the data map is filled from the pairs
        // below.
        RemoteMessage.Builder message = new RemoteMessage.Builder("vk@gcm.googleapis.com");
        // Arguments are read as key, value, key, value, so ("type", "msg", "uid", "1002") adds
        // type=msg and uid=1002.
        for (int i = 0; i < keysAndValues.length; i += 2)
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(message.build());
    }

    /**
     * Every check here reads this single id, so it sees whichever notification was posted last, or
     * null once it is removed.
     */
    private Notification shown() {
        return shadowOf(notifications).getNotification(MyFirebaseMessagingService.NOTIFY_ID);
    }

    /**
     * contentIntent is a PendingIntent; its shadow keeps the Intent it wraps, and extraUrl is the
     * page a tap on the notification opens.
     */
    private static String openedUrl(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("extraUrl");
    }

    @Test
    public void messageFromAnUnknownSenderWaitsForTheirProfileAndCachesIt() {
        // Sender 1002 is not cached yet, so the title can only be the full name after the profile
        // fetch that idle completes, and that fetch also fills the cache.
        receive("type", "msg", "uid", "1002", "msg_id", "1", "text", "Привет! Как дела?");
        Notification notification = shown();
        assertEquals("Мария Соколова", shadowOf(notification).getContentTitle());
        assertEquals("Привет! Как дела?", shadowOf(notification).getContentText());
        assertEquals("https://m.vk.com/im?sel=1002", openedUrl(notification));
        assertEquals("Мария Соколова", AppUtil.getStoredProfile(1002).getName());
    }

    @Test
    public void cachedSenderIsShownAtOnceAndTheCacheRefreshed() {
        // The cached name differs from the one the server returns, so the test can tell that the
        // cached one was shown without waiting and that the server's one then replaced it in the
        // cache.
        AppUtil.saveProfile(new Gson().fromJson("{\"id\":1002,\"first_name\":\"Маша\",\"last_name\":\"С.\"}", Profile.class));
        receive("type", "msg", "uid", "1002", "text", "Привет");
        assertEquals("Маша С.", shadowOf(shown()).getContentTitle());
        assertEquals("Мария Соколова", AppUtil.getStoredProfile(1002).getName());
    }

    @Test
    public void groupChatMessageIsTitledByTheChat() {
        // The chat is addressed by the uid less 2000000000, so 2000000015 becomes the c15 selector
        // checked below.
        receive("type", "msg", "uid", "2000000015", "text", "Всем привет");
        assertEquals("Одногруппники", shadowOf(shown()).getContentTitle());
        assertEquals("https://m.vk.com/im?sel=c15", openedUrl(shown()));
    }

    @Test
    public void friendRequestsAndCommentsOpenTheirSections() {
        // Friend and comment pushes carry the names in the data rather than a uid, so nothing has
        // to be fetched.
        receive("type", "friend", "first_name", "Олег", "last_name", "Смирнов");
        assertEquals("Заявка в друзья: Олег Смирнов", shadowOf(shown()).getContentText());
        assertEquals("https://m.vk.com/friends?section=requests", openedUrl(shown()));

        receive("type", "comment", "first_name", "Олег", "last_name", "Смирнов", "text", "Отлично!");
        assertEquals("Олег Смирнов", shadowOf(shown()).getContentTitle());
        assertEquals("Комментарий: Отлично!", shadowOf(shown()).getContentText());
        assertEquals("https://m.vk.com/feed?section=notifications", openedUrl(shown()));
    }

    @Test
    public void eachNotificationKeepsItsOwnSender() {
        // Both photo addresses are built from serverUrl by swapping its app path for the photos
        // path, so the photos are served by the same server.
        String mariaPhoto = server.serverUrl().replace("/app/", "/photos/maria.png");
        String olegPhoto = server.serverUrl().replace("/app/", "/photos/oleg.png");
        AppUtil.saveProfile(new Gson().fromJson("{\"id\":1002,\"first_name\":\"Мария\",\"photo_100\":\"" + mariaPhoto + "\"}", Profile.class));
        AppUtil.saveProfile(new Gson().fromJson("{\"id\":1003,\"first_name\":\"Олег\",\"photo_100\":\"" + olegPhoto + "\"}", Profile.class));
        // Only the second sender's photo is stored, so only the first push has to wait for a
        // download.
        AppUtil.savePhoto(olegPhoto, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

        // Maria's notification waits for her photo while Oleg's, whose photo is at hand, is shown
        arrive("type", "msg", "uid", "1002", "text", "Привет");
        arrive("type", "msg", "uid", "1003", "text", "Здравствуй");
        // Both pushes are queued before anything runs; the first finishes last because of its
        // photo fetch, so its notification must win with its own text, link and reply target
        // rather than the second sender's.
        idle();
        assertEquals("Привет", shadowOf(shown()).getContentText());
        assertEquals("https://m.vk.com/im?sel=1002", openedUrl(shown()));
        // actions[0] is the reply action, and its extraUserId must still be the first sender even
        // though the second push was handled in between.
        assertEquals(1002L, shadowOf(shown().actions[0].actionIntent).getSavedIntent().getLongExtra("extraUserId", 0));
        // The photo the first push waited for is now in the cache.
        assertNotNull(AppUtil.getStoredPhoto(mariaPhoto));

        // from_id identifies the sender in the same way uid does.
        receive("type", "msg", "from_id", "1003", "text", "Это я");
        assertEquals("Это я", shadowOf(shown()).getContentText());
        assertEquals("https://m.vk.com/im?sel=1003", openedUrl(shown()));
    }

    @Test
    public void quickReplyIsSentToTheSenderAndTheNotificationCleared() throws Exception {
        receive("type", "msg", "uid", "1002", "text", "Привет");
        // The reply action's saved Intent gets the typed text attached under the quickReply key,
        // the same way the system does when the user types a reply.
        Intent reply = shadowOf(shown().actions[0].actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence("quickReply", "Всё хорошо");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("quickReply").build()}, reply, typed);

        // the service sends on its own thread, then removes the notification
        Robolectric.buildService(MessageService.class, reply).create().startCommand(0, 1);
        // Polls every 20 ms for at most 10 seconds and stops as soon as the notification is gone.
        for (long deadline = System.currentTimeMillis() + 10000; shown() != null && System.currentTimeMillis() < deadline; )
            Thread.sleep(20);

        // The reply goes to the push's sender as peer_id.
        assertEquals("1002", server.lastCall("messages.send").get("peer_id"));
        // The sent message gets the id after the seeded ones; with 5 seeded messages it is "6",
        // made a String by concatenating "".
        String id = server.seed().getAsJsonArray("messages").size() + 1 + "";
        // Reads the message back through the app's own WebService to prove the server stored the
        // typed text.
        assertEquals("Всё хорошо", WebService.service.getMessage(id).toBlocking().first().getResponse().getItems().get(0).getBody());
        assertNull(shown());
    }

    @Test
    public void oneSignalOpenShowsItsLinkOrCallsItsVkMethod() throws Exception {
        // custom.i is the notification id and custom.u the link to show; the activity must then be
        // started with that link as extraUrl.
        open(new JSONObject().put("custom", new JSONObject().put("i", "n1").put("u", "https://m.vk.com/proxyclient")));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://m.vk.com/proxyclient", intent.getStringExtra("extraUrl"));
        // started from outside any screen, so in a task of its own
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Without a u field an activity is still started, just with no extraUrl, and it also needs
        // its own task.
        open(new JSONObject().put("custom", new JSONObject().put("i", "n0")));
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(null, intent.getStringExtra("extraUrl"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // actionId "join" picks action_join out of custom.a, and the VK method in that address is
        // called with the stored token.
        open(new JSONObject().put("actionId", "join").put("custom", new JSONObject().put("i", "n2")
                .put("a", new JSONObject().put("action_join", "https://api.vk.com/method/groups.join?group_id=147071985"))));
        assertEquals(TestSupport.TOKEN, server.lastCall("groups.join").get("access_token"));
        // After the join call the membership check reports the user as a member.
        assertTrue(WebService.service.isJoinedCommunity().toBlocking().first().isMember());
    }

    /**
     * Every payload here has a custom object; without one optJSONObject returns null and the next
     * call throws. The payload goes in as a one-element array, and idle then runs whatever the
     * open started.
     */
    private static void open(JSONObject payload) {
        OneSignal.handleNotificationOpen(RuntimeEnvironment.getApplication(), new JSONArray().put(payload), false,
                payload.optJSONObject("custom").optString("i"));
        idle();
    }
}
