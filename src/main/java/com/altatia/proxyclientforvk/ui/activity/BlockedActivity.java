/*
 * Shows the blocked-access screen, with one button that opens a chooser to email a support report.
 * The report body is built at click time from build info, the signed-in user's id and name, the
 * ads-hidden flag, and the current proxy host, port and country.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.model.ProxyStorage;
import com.altatia.proxyclientforvk.util.AppUtil;
import com.altatia.proxyclientforvk.util.AuthInfo;

/**
 * BlockedActivity
 * Activity that is shown when access to the app is blocked
 */

public class BlockedActivity extends BaseActivity {

    Button buttonContact;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);

        buttonContact = findViewById(R.id.buttonContact);
        buttonContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI means only email apps can handle the intent, and
                // the chooser asks the user to pick one each time.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts(
                                "mailto", "support@mail.example", null));
                // The subject is the app name followed by a fixed suffix.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Заблокирован доступ к приложению");
                // Values are read when the button is pressed, so the report shows the proxy and
                // profile at that moment. The user line is "id" plus the numeric id, followed by
                // the name when a profile is loaded.
                String text = "Версия - 1.0.0.90\n" +
                        "SDK = " + Build.VERSION.SDK +
                        "\nDevice = " + Build.MANUFACTURER + " " + Build.MODEL +
                         "\nUser = id" + AuthInfo.getInstance().getId() + getUserText() +
                        "\nVIP User = " + AppUtil.isHideAds() +
                         "\nProxy = " + ProxyStorage.getProxyHost(BlockedActivity.this) + ":" + ProxyStorage.getProxyPort(BlockedActivity.this) + "(" + ProxyStorage.getProxyCountry(BlockedActivity.this) + ")";
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_report)));
            }
        });
    }

    private String getUserText() {
        // Returns an empty string when no profile is loaded, or a leading space and the name, so
        // the id and name read as one line.
        return AuthInfo.getInstance().getProfile() == null ? "" :
                " " + AuthInfo.getInstance().getProfile().getName();
    }

    private void updateStatusBar() {
        // Same status bar colouring as BaseActivity.setStatusBarColor, fixed to the dark error
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorErrorDark));
        }
    }
}
