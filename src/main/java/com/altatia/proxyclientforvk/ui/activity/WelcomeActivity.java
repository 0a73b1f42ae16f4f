/*
 * Static screen from activity_welcome whose single start button closes it and uncovers the
 * activity beneath.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.altatia.proxyclientforvk.R;

/**
 * Shown once, over the first page after login.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Binding is needed for onStartClick to be wired to buttonStart.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.buttonStart)
    public void onStartClick() {
        finish();
    }
}
