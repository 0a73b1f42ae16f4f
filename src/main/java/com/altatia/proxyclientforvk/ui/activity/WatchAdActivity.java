/*
 * Races a rewarded-ad load against a timer on the main thread, and the wait subscription lets
 * whichever loses be ignored. A loaded ad cancels the timer and is shown; a failed load, a failed
 * show or the timer firing all go through noAd, which shows a toast and closes. An earned reward
 * is stored through PreferenceHelper, and closing the ad always finishes the activity.
 */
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

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Earns gold by watching a rewarded ad; the reward is added to the user's gold. An ad that has
 * not come within AD_WAIT_SECONDS counts as none.
 */
public class WatchAdActivity extends BaseActivity {
    /**
     * An ad loaded after 5 s is shown, while one still missing at 20 s ends in noAd.
     */
    private static final int AD_WAIT_SECONDS = 20;

    private RewardedAd rewardedAd;
    private Subscription wait;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_progress);

        rewardedAd = new RewardedAd(this, getString(R.string.rewarded_ad_unit_id));
        rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Drops an ad that arrives after the timer or a failure has already closed the
                // screen.
                if (isFinishing())
                    return;
                // Cancelling first keeps the timer from closing the screen while the ad is on
                // show.
                wait.unsubscribe();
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
        // Delivered on the main thread because noAd shows a toast and finishes.
        wait = Observable.timer(AD_WAIT_SECONDS, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        noAd();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending timer from firing after the activity is gone.
        wait.unsubscribe();
    }

    private void noAd() {
        // Unsubscribing an already finished or cancelled subscription has no effect, so every path
        // may call this.
        wait.unsubscribe();
        Toast.makeText(this, R.string.no_ad_available, Toast.LENGTH_LONG).show();
        finish();
    }
}
