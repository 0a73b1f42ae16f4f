/*
 * Static helpers shared across the app: login parsing and profile loading, local caches of
 * profiles and avatar photos, push registration, pro-build checks, cookies, downloads and small UI
 * actions. Login runs through parseAuthUrl, which stores token and id in AuthInfo and then calls
 * loadProfile. loadProfile fetches the profile from WebService on the io scheduler and caches it
 * via saveProfile in the "profiles" preferences file. Network calls are fire-and-forget RxJava
 * subscriptions whose errors are only printed.
 */
package com.altatia.proxyclientforvk.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.altatia.proxyclientforvk.OnProfileLoadedListener;
import com.altatia.proxyclientforvk.ProxyClient;
import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.model.AuthResult;
import com.altatia.proxyclientforvk.model.Error;
import com.altatia.proxyclientforvk.model.Profile;
import com.altatia.proxyclientforvk.model.ResponseArrayWrapper;
import com.altatia.proxyclientforvk.network.WebService;
import com.altatia.proxyclientforvk.ui.activity.MainActivity;
import com.altatia.proxyclientforvk.ui.activity.SendMessageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AppUtil {
    /**
     * Package name of the pro build, compared with this app's own package and looked up as an
     * installed app.
     */
    private static final String PRO_PACKAGE = "com.altatia.proxyclientforvk.pro";
    /**
     * A fixed id, so a newer update notice replaces the shown one instead of adding another.
     */
    private static final int UPDATE_NOTIFY_ID = 10157;

    /**
     * Reads access_token and user_id from the OAuth redirect's fragment, stores them and loads the
     * profile. A redirect without both leaves the stored login as it was.
     */
    public static AuthResult parseAuthUrl(String url, OnProfileLoadedListener listener) {
        String token = null;
        long id = 0;
        if (url != null && url.contains("#")) {
            // Only the part after the first '#' is read, split into pairs on '&'. For example,
            // "...#access_token=abc&expires_in=0&user_id=42" gives token "abc" and id 42.
            for (String pair : url.substring(url.indexOf('#') + 1).split("&")) {
                // A limit of 2 keeps any '=' inside the value; a pair with no '=' is skipped.
                String[] parts = pair.split("=", 2);
                if (parts.length < 2)
                    continue;
                if (parts[0].equals("access_token")) {
                    token = parts[1];
                } else if (parts[0].equals("user_id")) {
                    // A non-numeric user_id leaves id at 0, which then fails the check below.
                    try {
                        id = Long.parseLong(parts[1]);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        // An empty token and id 0 count as missing, the same values AuthInfo treats as signed out.
        if (token == null || token.isEmpty() || id == 0)
            return new AuthResult(new Error());
        // Stored before the profile request, because loadProfile reads the id back from AuthInfo.
        AuthInfo.getInstance().update(token, id);
        // The result returns at once; the profile arrives later through the listener.
        loadProfile(listener);
        return new AuthResult();
    }

    /**
     * Loads the signed-in user's profile, caches it and hands it to the listener on a background
     * thread.
     */
    public static void loadProfile(final OnProfileLoadedListener listener) {
        // The id is read from AuthInfo at call time; with no login it is 0.
        WebService.service.loadUserProfile(AuthInfo.getInstance().getId())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<ResponseArrayWrapper<Profile>>() {
                    @Override
                    public void call(ResponseArrayWrapper<Profile> wrapper) {
                        // Only the first element is used; an empty or missing array calls no
                        // listener at all.
                        if (wrapper.getResponse() != null && wrapper.getResponse().size() > 0) {
                            // Cached before the listener runs, so getStoredProfile already returns
                            // it inside the callback.
                            saveProfile(wrapper.getResponse().get(0));
                            listener.onProfileLoaded(wrapper.getResponse().get(0));
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the listener is not called.
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * A separate preferences file keyed by the user id as text, holding each profile as Gson JSON.
     */
    private static SharedPreferences profiles() {
        return ProxyClient.getInstance().getSharedPreferences("profiles", Context.MODE_PRIVATE);
    }

    public static Profile getStoredProfile(long id) {
        String json = profiles().getString(String.valueOf(id), null);
        // Null when no profile was saved for this id.
        return json == null ? null : new Gson().fromJson(json, Profile.class);
    }

    public static void saveProfile(Profile profile) {
        profiles().edit().putString(String.valueOf(profile.getId()), new Gson().toJson(profile)).apply();
    }

    private static File photoFile(String url) {
        // Photos live in "photos" under the cache dir; mkdirs on every call ensures the folder
        // exists.
        File dir = new File(ProxyClient.getInstance().getCacheDir(), "photos");
        dir.mkdirs();
        // The name is the URL's hashCode in hex, so the same URL always maps to the same file; for
        // example, a hash of 255 gives "ff.png".
        return new File(dir, Integer.toHexString(url.hashCode()) + ".png");
    }

    public static Bitmap getStoredPhoto(String url) {
        if (url == null)
            return null;
        File file = photoFile(url);
        // Null when nothing is cached for the URL.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static void savePhoto(String url, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(photoFile(url))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bitmap scaled to size x size and cut to a circle.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int size) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A filled circle is drawn first; SRC_IN then keeps the bitmap's pixels only where the
        // circle is opaque. The source is stretched to the square, not center-cropped, so a
        // non-square image is squeezed.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, size, size), paint);
        return output;
    }

    public static Bitmap getDefaultLargeIcon(Resources resources) {
        return BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher);
    }

    private static String getDeviceId(Context context) {
        // ANDROID_ID identifies the device in both push registration and removal, so both calls
        // name the same device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Tells VK this device's push token, so that VK sends the user's pushes here. Without a token
     * yet, MyFirebaseInstanceIDService calls again when one arrives.
     */
    public static void registerPushes(Context context) {
        String pushToken;
        try {
            pushToken = FirebaseInstanceId.getInstance().getToken();
        } catch (IllegalStateException e) {
            Log.e("Push", "Firebase is not set up: " + e.getMessage());
            return;
        }
        if (pushToken != null)
            WebService.service.registerDevice(pushToken, getDeviceId(context))
                    .subscribeOn(Schedulers.io()).subscribe(closeBody(), printError());
    }

    public static void unregisterPushes(Context context, String token) {
        // The argument order differs from registerDevice: device id first, then the token.
        WebService.service.unregisterDevice(getDeviceId(context), token)
                .subscribeOn(Schedulers.io()).subscribe(closeBody(), printError());
    }

    private static Action1<ResponseBody> closeBody() {
        return new Action1<ResponseBody>() {
            @Override
            public void call(ResponseBody responseBody) {
                // The body is closed unread so its connection is released; only success or failure
                // matters here.
                responseBody.close();
            }
        };
    }

    private static Action1<Throwable> printError() {
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        };
    }

    /**
     * The ad-free pro build.
     */
    public static boolean isVipBuild() {
        // True only when this installed app is itself the pro package.
        return ProxyClient.getInstance().getPackageName().equals(PRO_PACKAGE);
    }

    /**
     * A user who bought the pro app, which is then installed beside this one.
     */
    public static boolean isVipUser() {
        try {
            // Flag 0 asks for no extra details; an absent package throws, which is the false case.
            ProxyClient.getInstance().getPackageManager().getPackageInfo(PRO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isHideAds() {
        return isVipBuild() || isVipUser();
    }

    public static void clearCookies(Context context) {
        // Below Lollipop, CookieSyncManager has to exist before CookieManager is used. From
        // Lollipop on, cookies are removed asynchronously and the result is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }

        CookieManager cookieManager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                }
            });
        } else {
            cookieManager.removeAllCookie();
        }
    }

    /**
     * Starts the app again from its main screen, in a new task.
     */
    public static void restart(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity of the task before MainActivity starts,
        // so back cannot return to an old screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text serves as both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /**
     * Queues the download in the download folder. The file is named by the title, else the id,
     * else the URL's last part, and ends with the extension.
     */
    public static void downloadDoc(Context context, String url, String ext, String id, String title) {
        // For example, a null title, id "12" and ext "pdf" give "12.pdf".
        String name = title != null ? title : id != null ? id : Uri.parse(url).getLastPathSegment();
        // Added only when missing, so a title "a.pdf" with ext "pdf" stays "a.pdf".
        if (ext != null && !name.endsWith("." + ext))
            name += "." + ext;
        // The folder path comes from preferences; mkdirs creates it if needed and its result is
        // not checked.
        File folder = new File(PreferenceHelper.getInstance().getDownloadFolder());
        folder.mkdirs();
        // The file goes straight into that folder under the built name, and the notification stays
        // after completion.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(name)
                .setDestinationUri(Uri.fromFile(new File(folder, name)))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /**
     * Opens the question form, addressed to the app's community.
     */
    public static void sendQuestion(Activity activity) {
        Intent intent = new Intent(activity, SendMessageActivity.class);
        intent.putExtra("extraAsk", true);
        // The recipient is COMMUNITY_ID with its sign flipped, passed as extraUserId.
        intent.putExtra("extraUserId", -WebService.COMMUNITY_ID);
        activity.startActivity(intent);
    }

    public static void showUpdateNotification(Context context, int version) {
        // The store link is built from the running package name, so each build opens its own page.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        // Using version as the request code keeps intents for different versions apart;
        // FLAG_UPDATE_CURRENT refreshes a matching one, and auto-cancel removes the notice when
        // tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_sms_white_24dp)
                .setContentTitle(context.getString(R.string.update_available))
                .setContentText(context.getString(R.string.update_text))
                .setContentIntent(PendingIntent.getActivity(context, version, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(UPDATE_NOTIFY_ID, builder.build());
    }

    /**
     * Greets the user by first name near the top of the given view; null without a profile.
     */
    public static Toast buildUserWelcomeToast(Context context, View view) {
        Profile profile = AuthInfo.getInstance().getProfile();
        // Reads only the profile held in memory, not the stored one, so this stays null until a
        // profile is set in this run.
        if (profile == null)
            return null;
        Toast toast = Toast.makeText(context, context.getString(R.string.welcome_user, profile.getFirstName()), Toast.LENGTH_LONG);
        // The y offset is the view's top plus a quarter of its height; for example, top 100 and
        // height 400 give 200. The view must be laid out, or both are 0.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, view.getTop() + view.getHeight() / 4);
        return toast;
    }
}
