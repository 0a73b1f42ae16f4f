/*
 * Shows one photo from the "extraUrl" extra in a zoomable view with an ad banner, and lets the
 * user save it. Saving needs storage permission. Once permission is granted, a loaded interstitial
 * ad may be shown before the image is downloaded through AppUtil.downloadDoc, with an extension
 * guessed from the URL.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;
import com.altatia.proxyclientforvk.ProxyClient;
import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.ui.component.AnotapAdsLayout;
import com.altatia.proxyclientforvk.util.AppUtil;

public class PhotoActivity extends BaseActivity {

    PhotoView photoView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        setSupportActionBar(findViewById(R.id.toolbar));
        photoView = findViewById(R.id.photoView);

        // The banner is loaded as soon as the screen is created, independent of the photo.
        final AnotapAdsLayout adsLayout = findViewById(R.id.adsLayout);
        adsLayout.loadAds();


        // The placeholder shows until Picasso has loaded the image.
        Picasso.with(this).load(getIntent().getStringExtra("extraUrl")).placeholder(R.drawable.ph_photo).into(photoView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkReadWritePermissions()) {
                    // Without permission only the request is made, under code 5454; nothing is
                    // saved on this tap.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5454);
                } else {
                    // The interstitial is shown only when ads aren't hidden, it has loaded and ads
                    // are enabled; the download starts either way.
                    if (!AppUtil.isHideAds() && ProxyClient.getInstance().getInterstitialAd().isLoaded() && ProxyClient.getInstance().isAdsEnabled()) {
                        ProxyClient.getInstance().getInterstitialAd().show();
                    }
                    String url = getIntent().getStringExtra("extraUrl");

                    if (url != null) {
                        String extension;
                        // Checks run in order and the first match wins. ".../a.png?s=1" gives png,
                        // a URL containing both ".jpg" and "png" gives jpg, and one with none of
                        // them, such as one ending in .webp, falls back to jpg. Only the jpg test
                        // requires the dot.
                        if (url.contains(".jpg")) {
                            extension = "jpg";
                        } else if (url.contains("jpeg")) {
                            extension = "jpeg";
                        } else if (url.contains("png")) {
                            extension = "png";
                        } else {
                            extension = "jpg";
                        }

                        AppUtil.downloadDoc(ProxyClient.getInstance(), url, extension, null, null);
                    }


                }
            }
        });
    }
}
