package com.altatia.proxyclientforvk.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.altatia.proxyclientforvk.R;

/**
 * Speed test of the set proxy: loads a page through it and shows the page's size divided by the
 * time it took.
 */
public class TestActivity extends BaseWebViewActivity {

    private long startTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.measuring);
    }

    @Override
    protected String getUrl() {
        startTime = System.currentTimeMillis();
        return "https://m.vk.com/";
    }

    @Override
    protected void onHtmlLoaded(String html) {
        long millis = Math.max(1, System.currentTimeMillis() - startTime);
        double kilobytesPerSecond = html.getBytes().length / 1024.0 / (millis / 1000.0);
        progressBar.setVisibility(View.GONE);
        getSupportActionBar().setTitle(getString(R.string.speed, kilobytesPerSecond));
    }
}
