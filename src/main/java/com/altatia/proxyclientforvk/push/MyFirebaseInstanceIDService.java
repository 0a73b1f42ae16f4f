/*
 * When Firebase refreshes the device token, registers for pushes again through
 * AppUtil.registerPushes, but only while an auth token is stored; a null or empty token skips it.
 */
package com.altatia.proxyclientforvk.push;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.altatia.proxyclientforvk.util.AppUtil;
import com.altatia.proxyclientforvk.util.AuthInfo;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        if (!TextUtils.isEmpty(AuthInfo.getInstance().getToken()))
            AppUtil.registerPushes(this);
    }
}
