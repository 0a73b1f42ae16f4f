/*
 * Hosts a banner ad (an AdView) and a fallback HTML ad in a WebView, and keeps exactly one of them
 * visible. Calling loadAds() attaches the listener and starts the first cycle, which requests the
 * banner and fetches the fallback ad. A failed banner load shows the fallback and schedules
 * another attempt 5 seconds later, and a successful load swaps back to the banner. Taps on the
 * touchInterceptor view open the fallback ad's click URL and report the click to the server.
 */
package com.altatia.proxyclientforvk.ui.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.model.OwnAdResponseBody;
import com.altatia.proxyclientforvk.network.WebService;
import com.altatia.proxyclientforvk.util.AppUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AnotapAdsLayout extends FrameLayout implements View.OnClickListener {
	private AdView adview;
	private WebView ownAd;
	private View touchInterceptor;
	/**
	 * Stays null until a fallback ad has been fetched, so it marks that the fetch has succeeded
	 * and also holds the target for taps.
	 */
	private String adUrl;
	/**
	 * Holds only the most recently scheduled retry timer, because each failure overwrites it.
	 */
	private Subscription retry;

	private AdListener adListener = new AdListener() {
		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
			ownAd.setVisibility(VISIBLE);
			adview.setVisibility(GONE);
			Log.e("Ads", "loading banner ads failed, code = " + errorCode + ", reloading in 5 sec");
			// The timer fires on the main thread because reloadAdsIfNeeded touches views; each
			// failure starts a new 5-second cycle, so retries repeat until a load succeeds or the
			// view is detached.
			retry = Observable.timer(5, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread())
			          .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
				@Override
				public void call(Long aLong) {
					reloadAdsIfNeeded();
				}
			}, new Action1<Throwable>() {
				@Override
				public void call(Throwable throwable) {
					throwable.printStackTrace();
				}
			});
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			ownAd.setVisibility(GONE);
			adview.setVisibility(VISIBLE);
		}
	};

	public AnotapAdsLayout(@NonNull Context context) {
		super(context);
		init();
	}

	public AnotapAdsLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnotapAdsLayout(@NonNull Context context, @Nullable AttributeSet attrs,
	                       @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(21)
	public AnotapAdsLayout(@NonNull Context context, @Nullable AttributeSet attrs,
	                       @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		// inflate with a parent attaches the layout to this view and returns this, so the lookups
		// below search the inflated children.
		View root = inflate(getContext(), R.layout.anotap_ads_layout, this);
		adview = root.findViewById(R.id.adView);
		ownAd = root.findViewById(R.id.ownAd);
		touchInterceptor = root.findViewById(R.id.touchInterceptor);
		ownAd.getSettings().setDomStorageEnabled(true);
		ownAd.getSettings().setSaveFormData(true);
		ownAd.getSettings().setJavaScriptEnabled(true);
		ownAd.getSettings().setAllowContentAccess(true);
		ownAd.getSettings().setAllowFileAccess(false);
		ownAd.getSettings().setAllowFileAccessFromFileURLs(false);
		ownAd.getSettings().setAllowUniversalAccessFromFileURLs(false);
		ownAd.getSettings().setSupportZoom(true);
		ownAd.setWebViewClient(new WebViewClient());
		ownAd.setClickable(true);
		ownAd.setWebChromeClient(new WebChromeClient());
		touchInterceptor.setOnClickListener(this);

		// Deferred with post so that it runs on the UI thread after init returns; it gives the
		// fallback WebView the same height as the banner, and because the views are stacked,
		// swapping visibility does not change the size.
		ownAd.post(new Runnable() {
			@Override
			public void run() {
				ownAd.getLayoutParams().height = adview.getLayoutParams().height;
			}
		});
	}

	/**
	 * The screen is gone, so a pending banner retry is dropped.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (retry != null) retry.unsubscribe();
	}

	public void loadAds() {
		// When ads are hidden, no listener is set and nothing is requested, so both child views
		// keep their layout-defined visibility.
		if (!AppUtil.isHideAds()) {
			adview.setAdListener(adListener);
			reloadAdsIfNeeded();
		}
	}

	/**
	 * Each call sends a fresh banner request, while loadOwnAd fetches from the network only until
	 * adUrl is set.
	 */
	private void reloadAdsIfNeeded() {
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		adview.loadAd(adRequest);
		loadOwnAd();
	}

	private void loadOwnAd() {
		if (adUrl == null) {
			WebService.service.getOwnAd().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
			                  .subscribe(new Action1<OwnAdResponseBody>() {
				                  @Override
				                  public void call(OwnAdResponseBody ownAdResponseBody) {
					                  String html = ownAdResponseBody.getHtml();
					                  try {
						                  // Takes the 7 characters after the first
						                  // "background-color:" marker; for example,
						                  // "background-color:#1a2b3c;" yields "#1a2b3c". Any
						                  // exception from a missing marker or an unparseable
						                  // value is swallowed, and the background is left
						                  // unchanged.
						                  String color = html.substring(html.indexOf("background-color:") + 17, html
								                  .indexOf("background-color:") + 24);
						                  ownAd.setBackgroundColor(Color.parseColor(color));
					                  } catch (Exception e) {

					                  }
					                  // If the response has no click URL, adUrl stays null, taps
					                  // are ignored, and the next reload fetches the ad again.
					                  adUrl = ownAdResponseBody.getClickUrl();
					                  // A null base URL loads the HTML with no origin of its own.
					                  ownAd.loadDataWithBaseURL(null, ownAdResponseBody.getHtml(), "text/html", "UTF-8", null);
				                  }
			                  }, new Action1<Throwable>() {
				                  @Override
				                  public void call(Throwable throwable) {
					                  throwable.printStackTrace();
				                  }
			                  });
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.touchInterceptor:
				// Taps before a successful fetch do nothing; once adUrl is set, the browser intent
				// is sent first, and the click report is then made in the background with its
				// result ignored.
				if (adUrl != null) {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl)));
					WebService.service.triggerAdClick().subscribeOn(Schedulers.io())
					                  .observeOn(AndroidSchedulers.mainThread())
					                  .subscribe(new Action1<ResponseBody>() {
						                  @Override
						                  public void call(ResponseBody responseBody) {

						                  }
					                  }, new Action1<Throwable>() {
						                  @Override
						                  public void call(Throwable throwable) {
							                  throwable.printStackTrace();
						                  }
					                  });
				}
				break;
		}
	}
}
