/*
 * Turns Firebase data pushes into a system notification. onMessageReceived checks the display
 * setting and calls prepareUserInfo, which reads the sender id from "uid" or "from_id" and finds a
 * title: a stored profile's name, a loaded profile's name, a loaded chat's title, or the app name.
 * notifyWithName then sets alerts, a link and a reply action, and gets a large icon from the photo
 * cache, a download or a default. It then calls notifyFromBuilder, which sets the body and tap
 * intent and posts. Loads run on the io scheduler with results on the main thread, so posting can
 * happen after onMessageReceived returns.
 */
package com.altatia.proxyclientforvk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.model.Chat;
import com.altatia.proxyclientforvk.model.Profile;
import com.altatia.proxyclientforvk.model.ResponseArrayWrapper;
import com.altatia.proxyclientforvk.model.ResponseWrapper;
import com.altatia.proxyclientforvk.network.MessageService;
import com.altatia.proxyclientforvk.network.WebService;
import com.altatia.proxyclientforvk.ui.activity.MainActivity;
import com.altatia.proxyclientforvk.ui.activity.SendMessageActivity;
import com.altatia.proxyclientforvk.util.AppUtil;
import com.altatia.proxyclientforvk.util.PreferenceHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Random;

import okhttp3.ResponseBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Every post uses this id, so each new push replaces the notification shown before instead of
     * adding another.
     */
    public static final int NOTIFY_ID = 10156;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // With notifications turned off the push is dropped here, before any parsing or network
        // load.
        if (!PreferenceHelper.getInstance().isDisplayNotifications()) return;

        String from = remoteMessage.getFrom();

            // Read only for the log line; a push without "text" logs "null".
            String message = remoteMessage.getData().get("text");
            Log.e("Push", message + " " + from);
            try {
                prepareUserInfo(remoteMessage);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
    }

    /**
     * Picks the sender id and the name to show. Long.valueOf throws NumberFormatException on null
     * as well as on non-numeric text. Example: uid "x1" fails, so from_id "42" is used. If both
     * fail, including when both keys are missing, the notification shows the app name and no
     * profile.
     */
    private void prepareUserInfo(RemoteMessage remoteMessage) {
        try {
            long id;
            try {
                id = Long.valueOf(remoteMessage.getData().get("uid"));
            } catch (NumberFormatException e) {
                try {
                    e.printStackTrace();
                    id = Long.valueOf(remoteMessage.getData().get("from_id"));
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                    notifyWithName(remoteMessage, null, getString(R.string.app_name));
                    return;
                }
            }
            // Ids from 2000000000 upward are group chats
            if (id < 2000000000) {
                try {
                    // A stored profile means the notification goes out at once with its name, and
                    // the load below only refreshes the stored copy. Without one, nothing is shown
                    // until the load returns; an empty or null response, or a load error, shows no
                    // notification.
                    final Profile storedProfile = AppUtil.getStoredProfile(id);
                    final boolean inBg = storedProfile != null;
                    if (inBg) {
                        notifyWithName(remoteMessage, storedProfile, storedProfile.getName());
                    }

                    // Subscribes on the io scheduler and delivers on the main thread, so these
                    // callbacks may run after this method and onMessageReceived have returned.
                    WebService.service.loadUserProfile(id)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<ResponseArrayWrapper<Profile>>() {
                                @Override
                                public void call(ResponseArrayWrapper<Profile> profileResponseArrayWrapper) {
                                    if (profileResponseArrayWrapper.getResponse() != null && profileResponseArrayWrapper.getResponse().size() > 0) {
                                        // The first profile in the response is saved either way;
                                        // only a profile that was not stored before leads to a
                                        // notification here.
                                        if (inBg) {
                                            AppUtil.saveProfile(profileResponseArrayWrapper.getResponse().get(0));
                                        } else {
                                            Profile profile = profileResponseArrayWrapper.getResponse().get(0);
                                            AppUtil.saveProfile(profile);
                                            notifyWithName(remoteMessage, profile, profile.getName());
                                        }
                                    }
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            });
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    notifyWithName(remoteMessage, null, getString(R.string.app_name));
                    return;
                }
            } else {
                try {
                    // Chat ids are offset by 2000000000: id 2000000005 loads chat "5". The chat
                    // title becomes the notification title with no profile, so the default icon is
                    // used; a load error shows nothing.
                    WebService.service.loadChatDetails(String.valueOf(id - 2000000000))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<ResponseWrapper<Chat>>() {
                                           @Override
                                           public void call(ResponseWrapper<Chat> chatResponseWrapper) {
                                               notifyWithName(remoteMessage, null, chatResponseWrapper.getResponse().getTitle());
                                           }
                                       },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    });
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    notifyWithName(remoteMessage, null, getString(R.string.app_name));
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the notification. Sound, vibration and LED are added only when not silent. "msg"
     * pushes also get a deep link and a reply action. The sender's profile, null for chats and
     * unknown senders, gives the large icon and the reply's name.
     */
    private void notifyWithName(RemoteMessage remoteMessage, final Profile profile, String name) {
        try {
            // A new builder per call; the icon callbacks below capture it and post it later, so it
            // is final.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setTicker(name)
                    .setContentTitle(name);
            // Silent mode skips vibration, lights and sound together; those settings are read only
            // when not silent.
            if (!PreferenceHelper.getInstance().isSilent()) {
                if (PreferenceHelper.getInstance().isVibrate()) {
                    // Android reads this as: wait 500 ms, vibrate 500 ms, pause 1000 ms.
                    long[] pattern = {500, 500, 1000};
                    builder.setVibrate(pattern);
                }
                if (PreferenceHelper.getInstance().isLed()) {
                    // Red light, on for 1000 ms and off for 2000 ms.
                    builder.setLights(Color.RED, 1000, 2000);
                }

                builder.setSound(PreferenceHelper.getInstance().getNotificationSound());
            }

            // This tap intent carries no extras. notifyFromBuilder sets the intent the
            // notification opens, and this one serves only as the reply action's fallback.
            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            String openUrl = null;
            // A push with no "type" makes this call throw; the catch at the end prints it and no
            // notification is posted.
            if (remoteMessage.getData().get("type").equals("msg")) {
                // The link belongs to this push alone. It is set here for "msg" and in
                // notifyFromBuilder for "friend" and "comment".
                openUrl = "https://m.vk.com/im?sel=";
                // The sender is "uid", or "from_id" when "uid" is absent, as in prepareUserInfo.
                String uid = remoteMessage.getData().containsKey("uid") ? remoteMessage.getData().get("uid") : remoteMessage.getData().get("from_id");
                // Example: uid "2000000007" gives sel=c7, a chat link; uid "12345" gives
                // sel=12345. A non-numeric value throws and the catch drops the push.
                long dialog_id = Long.parseLong(uid);
                if (dialog_id > 2000000000) {
                    dialog_id -= 2_000_000_000;
                    openUrl = openUrl + "c" + dialog_id;
                } else {
                    openUrl = openUrl + dialog_id;
                }

                PendingIntent pIntent;

                // Android 7.0 and up get an inline reply: the typed text goes to MessageService
                // under the key "quickReply", with the sender id and random id as extras. Older
                // versions get a button that opens SendMessageActivity with the message details.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String replyLabel = getString(R.string.hint_enter_reply);
                    // The label is the hint shown in the inline reply field.
                    RemoteInput remoteInput = new RemoteInput.Builder("quickReply")
                            .setLabel(replyLabel).build();

                    // nextInt(999) gives 0..998, so the random id is 1000..1998. It is passed as an
                    // extra and is also the PendingIntent request code.
                    int requestCode = new Random().nextInt(999) + 1000;
                    Intent sendMessageIntent = new Intent(getApplicationContext(), MessageService.class);
                    // uid is passed as a Long extra; it already parsed above, so this does not
                    // throw.
                    sendMessageIntent.putExtra("extraUserId", Long.valueOf(uid));
                    sendMessageIntent.putExtra("extraRandomId", String.valueOf(requestCode));
                    // Each push has its own reply intent, so a later push does not change the
                    // sender of one already built.
                    pIntent = PendingIntent.getService(getApplicationContext(), requestCode,
                            sendMessageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Create the reply action and add the remote input.
                    NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(R.drawable.ic_sms_white_24dp,
                            getString(R.string.hint_reply),
                            pIntent != null ? pIntent : contentIntent);
                    NotificationCompat.Action action =
                            actionBuilder.addRemoteInput(remoteInput)
                                    .build();
                    builder.addAction(action);
                } else {
                    // Same 1000..1998 random id as above, used as request code and as an extra.
                    int requestCode = new Random().nextInt(999) + 1000;
                    Intent sendMessageIntent = new Intent(getApplicationContext(), SendMessageActivity.class);
                    sendMessageIntent.putExtra("extraId", remoteMessage.getData().get("msg_id"));
                    sendMessageIntent.putExtra("extraUserId", Long.valueOf(uid));
                    // Name and photo come from the profile when known. For chats or unknown
                    // senders, only the shown name is passed, and nothing if it is empty.
                    if (profile != null) {
                        sendMessageIntent.putExtra("extraName", profile.getName());
                        sendMessageIntent.putExtra("extraPhoto", profile.getPhoto());
                    } else if (!TextUtils.isEmpty(name)) {
                        sendMessageIntent.putExtra("extraName", name);
                    }
                    sendMessageIntent.putExtra("extraMessage", remoteMessage.getData().get("text"));
                    sendMessageIntent.putExtra("extraRandomId", String.valueOf(requestCode));
                    pIntent = PendingIntent.getActivity(getApplicationContext(), requestCode,
                            sendMessageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Action action =
                            new NotificationCompat.Action.Builder(R.drawable.ic_sms_white_24dp,
                                    getString(R.string.hint_reply), pIntent)
                                    .build();
                    builder.addAction(action);
                }
            }
            // Effectively-final copy of the link for the inner callbacks below.
            final String url = openUrl;
            if (profile != null) {
                // Uses the cached photo when one is stored under the profile's photo URL;
                // otherwise downloads it.
                if (AppUtil.getStoredPhoto(profile.getPhoto()) == null) {
                    WebService.service.loadUrl(profile.getPhoto())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<ResponseBody>() {
                                @Override
                                public void call(ResponseBody responseBody) {
                                    // The download is decoded, cropped using its width and posted;
                                    // it is cached only after posting.
                                    InputStream inputStream = responseBody.byteStream();
                                    Bitmap bmp = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
                                    builder.setLargeIcon(AppUtil.getCroppedBitmap(bmp, bmp.getWidth()));
                                    notifyFromBuilder(builder, remoteMessage, url);
                                    AppUtil.savePhoto(profile.getPhoto(), bmp);
                                }
                            }, new Action1<Throwable>() {
                                // A failed download still posts the notification, with the default
                                // icon.
                                @Override
                                public void call(Throwable throwable) {
                                    throwable.printStackTrace();
                                    Bitmap b = AppUtil.getDefaultLargeIcon(getResources());
                                    builder.setLargeIcon(AppUtil.getCroppedBitmap(b, b.getWidth()));
                                    notifyFromBuilder(builder, remoteMessage, url);
                                }
                            });
                } else {
                    Bitmap bmp = AppUtil.getStoredPhoto(profile.getPhoto());
                    builder.setLargeIcon(AppUtil.getCroppedBitmap(bmp, bmp.getWidth()));
                    notifyFromBuilder(builder, remoteMessage, url);
                }
            } else {
                // Chats and senders without a profile get the default icon.
                Bitmap b = AppUtil.getDefaultLargeIcon(getResources());
                builder.setLargeIcon(AppUtil.getCroppedBitmap(b, b.getWidth()));
                notifyFromBuilder(builder, remoteMessage, url);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the body and tap link by push type, then posts. The link passed in is kept for "msg"
     * and unknown types, and is replaced for "friend" and "comment". Called once per push, from
     * notifyWithName or from its icon callbacks.
     */
    private void notifyFromBuilder(NotificationCompat.Builder builder, RemoteMessage remoteMessage, String openUrl) {
        try {
            String body;
            switch (remoteMessage.getData().get("type")) {
                case "msg":
                    body = remoteMessage.getData().get("text");
                    break;
                case "friend":
                    openUrl = "https://m.vk.com/friends?section=requests";
                    // A missing name part is printed as "null" by String.format.
                    body = String.format("Заявка в друзья: %s %s", remoteMessage.getData().get("first_name"),
                            remoteMessage.getData().get("last_name"));
                    break;
                case "comment":
                    openUrl = "https://m.vk.com/feed?section=notifications";
                    // Comments replace the title chosen in prepareUserInfo with the commenter's
                    // first and last name.
                    String title = String.format("%s %s", remoteMessage.getData().get("first_name"),
                            remoteMessage.getData().get("last_name"));
                    builder.setTicker(title)
                            .setContentTitle(title);
                    body = "Комментарий: " + remoteMessage.getData().get("text");
                    break;
                default:
                    // Unknown types show "text" and keep the null link from notifyWithName, so the
                    // tap opens MainActivity with a null extraUrl.
                    body = remoteMessage.getData().get("text");
                    break;
            }
            // Maximum priority and auto-cancel, so the notification dismisses on tap. When "text"
            // is missing, the content text falls back to a fixed string while the expanded text
            // stays null.
            builder.setSmallIcon(R.drawable.ic_sms_white_24dp)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .setContentText(body == null ? "Ответы" : body);

            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            // The link is passed as extraUrl; it may be null.
            notificationIntent.putExtra("extraUrl", openUrl);
            // Request code 0 with FLAG_CANCEL_CURRENT: each post cancels the previous tap intent
            // and makes a new one, just as NOTIFY_ID replaces the previous notification.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            builder.setContentIntent(contentIntent);


            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFY_ID, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
