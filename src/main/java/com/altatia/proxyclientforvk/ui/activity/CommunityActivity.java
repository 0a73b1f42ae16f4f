/*
 * Two-button prompt: joining opens MainActivity with the community page passed as "extraUrl", and
 * either choice closes this screen.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.altatia.proxyclientforvk.R;

/**
 * Invites a user who is not in the app's community to join it.
 */
public class CommunityActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);
        // Binding wires the two @OnClick handlers to their buttons.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.buttonJoin)
    public void onJoinClick() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("extraUrl", "https://m.vk.com/proxyclient");
        startActivity(intent);
        // Finishing here keeps back navigation from returning to the prompt.
        finish();
    }

    @OnClick(R.id.buttonNotNow)
    public void onNotNowClick() {
        finish();
    }
}
