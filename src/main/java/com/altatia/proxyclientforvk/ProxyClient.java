/*
 * Process-wide Application object: on start it stores itself for getInstance, initialises
 * PreferenceHelper, registers the OneSignal handler for tapped notifications and sets up one
 * shared interstitial ad. That ad is fetched only through safeLoadNextAd, which callers use for
 * the first load and which the ad listener calls again after each close. The two ad flags start
 * false and change only when an updateAdsConfig response arrives. loadUrl makes a background
 * request whose answer is thrown away.
 */
package com.altatia.proxyclientforvk;

import android.app.Application;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.onesignal.OneSignal;
import com.altatia.proxyclientforvk.model.AdsConfig;
import com.altatia.proxyclientforvk.network.WebService;
import com.altatia.proxyclientforvk.push.MyNotificationOpenedHandler;
import com.altatia.proxyclientforvk.util.PreferenceHelper;

import okhttp3.ResponseBody;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ProxyClient extends Application {

    /**
     * The page a tapped push notification should open, or null.
     */
    public static String nextOpenUrl;

    /**
     * Null until onCreate runs, so getInstance returns null earlier in process start.
     */
    private static ProxyClient instance;

    private InterstitialAd mInterstitialAd;
    private boolean adsEnabled = false;
    private boolean startAdsEnabled = false;

    public static ProxyClient getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PreferenceHelper.init(this);

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new MyNotificationOpenedHandler())
                .init();

        // Creating the ad requests nothing; no ad is fetched until safeLoadNextAd is called.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloading on close keeps a fresh ad ready for the next display.
                safeLoadNextAd();
            }
        });
    }

    public InterstitialAd getInterstitialAd() {
        return mInterstitialAd;
    }

    public void safeLoadNextAd() {
        // Skipping when an ad is loaded or still loading keeps at most one request in flight and
        // never discards a ready ad.
        if (!mInterstitialAd.isLoaded() && !mInterstitialAd.isLoading())
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Interstitials stay off until the app's server allows them.
     */
    public void updateAdsConfig() {
        // Runs on the io scheduler with no observeOn, so the flags are written on a background
        // thread; a failure is only logged and leaves the flags as they were.
        WebService.service.getAdsConfig().subscribeOn(Schedulers.io()).subscribe(new Action1<AdsConfig>() {
            @Override
            public void call(AdsConfig adsConfig) {
                adsEnabled = adsConfig.isAdsEnabled();
                startAdsEnabled = adsConfig.isStartAdsEnabled();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public boolean isStartAdsEnabled() {
        return startAdsEnabled;
    }

    /**
     * Calls a link, such as a VK API method from a push button, in the background.
     */
    public void loadUrl(String url) {
        WebService.service.loadUrl(url).subscribeOn(Schedulers.io()).subscribe(new Action1<ResponseBody>() {
            @Override
            public void call(ResponseBody responseBody) {
                // Only the request itself matters; closing the body releases the connection, as
                // OkHttp requires for every ResponseBody.
                responseBody.close();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }
}
