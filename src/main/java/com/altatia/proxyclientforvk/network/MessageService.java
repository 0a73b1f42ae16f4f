/*
 * Handles quick-reply intents on IntentService's background worker: it takes the text typed under
 * the RemoteInput key "quickReply", sends it through WebService.sendMessage as a blocking call,
 * and then cancels the notification with MyFirebaseMessagingService.NOTIFY_ID whether or not
 * sending worked.
 */
package com.altatia.proxyclientforvk.network;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.altatia.proxyclientforvk.push.MyFirebaseMessagingService;

/**
 * Sends the reply typed into a message notification and then removes the notification.
 */
public class MessageService extends IntentService {

    /**
     * The name labels the worker thread IntentService creates.
     */
    public MessageService() {
        super("MessageService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        // With no reply bundle or no text, the method returns before sending and leaves the
        // notification in place.
        if (results == null || results.getCharSequence("quickReply") == null)
            return;
        try {
            // Blocking is allowed because onHandleIntent runs off the main thread; a missing
            // "extraUserId" becomes peer "-1", and Retrofit leaves the null attachment out of the
            // form.
            WebService.service.sendMessage(String.valueOf(intent.getLongExtra("extraUserId", -1)),
                    results.getCharSequence("quickReply").toString(), intent.getStringExtra("extraRandomId"), null)
                    .toBlocking().first();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(MyFirebaseMessagingService.NOTIFY_ID);
    }
}
