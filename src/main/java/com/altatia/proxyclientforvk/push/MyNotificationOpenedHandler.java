/*
 * Handles a tap on a OneSignal notification. The payload's launch URL wins; otherwise a tapped
 * button's URL is read from additional data under "action_" plus the button id. A plain tap opens
 * MainActivity. openUrl sends links containing api.vk.com to ProxyClient.loadUrl and opens others
 * in MainActivity as extraUrl. Errors are printed and ignored.
 */
package com.altatia.proxyclientforvk.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.altatia.proxyclientforvk.ProxyClient;
import com.altatia.proxyclientforvk.ui.activity.MainActivity;

public class MyNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        try {
            String url = result.notification.payload.launchURL;
            if (!TextUtils.isEmpty(url)) {
                openUrl(url);
            } else {
                if (result.action != null && result.action.type == OSNotificationAction.ActionType.ActionTaken) {
                    String buttonId = result.action.actionID;
                    String buttonUrl = result.notification.payload.additionalData.getString("action_" + buttonId);
                    // A button mapped to an empty value or "none" opens nothing.
                    if (!TextUtils.isEmpty(buttonUrl) && !buttonUrl.equals("none")) {
                        openUrl(buttonUrl);
                    }
                } else {
                    Context context = ProxyClient.getInstance();
                    // ProxyClient.getInstance() serves as the Context here; NEW_TASK is the flag
                    // Android needs to start an activity from a context that is not an activity.
                    context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void openUrl(String url) {
        if (url.contains("api.vk.com")) {
            ProxyClient.getInstance().loadUrl(url);
        } else {
            Context context = ProxyClient.getInstance();
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("extraUrl", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
