package com.altatia.proxyclientforvk.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.util.PreferenceHelper;

/**
 * Earns gold by watching a rewarded ad; the reward is added to the user's gold.
 */
public class WatchAdActivity extends BaseActivity {

    private RewardedAd rewardedAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_progress);

        rewardedAd = new RewardedAd(this, getString(R.string.rewarded_ad_unit_id));
        rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                rewardedAd.show(WatchAdActivity.this, new RewardedAdCallback() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        PreferenceHelper.getInstance().increaseGold(rewardItem.getAmount());
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        finish();
                    }

                    @Override
                    public void onRewardedAdFailedToShow(int errorCode) {
                        noAd();
                    }
                });
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                noAd();
            }
        });
    }

    private void noAd() {
        Toast.makeText(this, R.string.no_ad_available, Toast.LENGTH_LONG).show();
        finish();
    }
}
