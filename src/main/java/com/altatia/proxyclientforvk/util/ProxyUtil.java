/*
 * Points the app's WebViews at a proxy by setting the JVM proxy properties and then calling the
 * WebView's proxy-change receivers by hand. setProxy finds those receivers by reading private
 * framework fields through reflection.
 */
package com.altatia.proxyclientforvk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.util.ArrayMap;
import android.webkit.WebView;

import java.lang.reflect.Field;

public class ProxyUtil {

    /**
     * Routes the WebView through host:port. WebView reads the process-wide proxy properties when
     * its proxy-change receiver is told, and apps may not send that broadcast, so the receivers
     * registered in this app are called directly.
     */
    public static void setProxy(WebView webView, String host, int port) {
        // Set first, because the receivers called below read these properties when they run.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", String.valueOf(port));

        Context appContext = webView.getContext().getApplicationContext();
        try {
            // mLoadedApk of the Application leads to mReceivers of LoadedApk: a map from each
            // context to a map whose keys are its registered receivers.
            Field loadedApkField = Class.forName("android.app.Application").getDeclaredField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object loadedApk = loadedApkField.get(appContext);
            Field receiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            ArrayMap<?, ?> receivers = (ArrayMap<?, ?>) receiversField.get(loadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object receiver : ((ArrayMap<?, ?>) receiverMap).keySet()) {
                    // Matched by class name only, and called on the current thread with a built
                    // PROXY_CHANGE_ACTION intent.
                    if (receiver.getClass().getName().contains("ProxyChangeListener")) {
                        ((BroadcastReceiver) receiver).onReceive(appContext, new Intent(Proxy.PROXY_CHANGE_ACTION));
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection failure is printed, leaving only the properties set.
            e.printStackTrace();
        }
    }
}
