package com.altatia.proxyclientforvk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Which interstitial ads the app's server allows: any at all, and the one at start.
 */
public class AdsConfig {
    @SerializedName("ads_enabled")
    private boolean adsEnabled;
    @SerializedName("start_ads_enabled")
    private boolean startAdsEnabled;

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public boolean isStartAdsEnabled() {
        return startAdsEnabled;
    }
}
