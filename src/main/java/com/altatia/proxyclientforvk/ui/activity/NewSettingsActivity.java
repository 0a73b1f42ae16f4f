/*
 * Hosts the app's main settings screen. On create the activity rewrites two list values from int
 * to string and installs the settings fragment. On its first start, when ads aren't hidden, it
 * waits 500 ms and may show an interstitial ad. The fragment inflates app_settings, titles the
 * proxy entry with the current host, port and country, and drops the ads entry when ads are
 * hidden. It routes clicks to the proxy editor, the store page, the speed test, a folder picker, a
 * ringtone picker or a PIN dialog. Picker results come back through onActivityResult under request
 * codes 5 and 6 and are saved through PreferenceHelper.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.altatia.proxyclientforvk.ProxyClient;
import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.model.ProxyStorage;
import com.altatia.proxyclientforvk.ui.PinCodeDialog;
import com.altatia.proxyclientforvk.ui.component.PinView;
import com.altatia.proxyclientforvk.util.AppUtil;
import com.altatia.proxyclientforvk.util.PreferenceHelper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import lib.folderpicker.FolderPicker;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NewSettingsActivity extends BaseActivity {


    private static final String KEY_ADS = "keyAds";
    private static final String KEY_PROXY = "keyProxy";
    public static final String KEY_USE_PIN = "keyUsePin";

    private static final String KEY_SPEEDTEST = "keySpeedtest";
    private static final String KEY_QUESTION = "keyQuestion";

    public static final String KEY_DISPLAY_VARIANT = "displayVariant";
    public static final String KEY_DOWNLOAD_FOLDER = "downloadFolder";
    public static final String KEY_NOTIFICATION_SOUND = "keyNotificationSound";

    public static final String KEY_BUTTON_VOICE_MESSAGE = "voiceMessages";
    public static final String KEY_NOTIFICATIONS = "notifications";
    public static final String KEY_MENU_CALL = "callMenu";
    public static final String KEY_BUTTON_UP = "buttonUp";

    public static final String KEY_FONTS = "largeFont";

    public static final String KEY_SILENT = "keySilent";
    /**
     * Key of the preference group that may hold the ads entry; the fragment removes that entry
     * from it when ads are hidden.
     */
    public static final String KEY_SYSTEM = "keySystem";
    public static final String KEY_LED = "keyLed";
    public static final String KEY_VIBRATE = "keyVibro";

    public static final String KEY_WELCOME_SCREEN = "welcomeScreenShown";


    /**
     * Set on the first onStart, so later starts of the same instance, for example after returning
     * from another screen, don't schedule another ad; a recreated activity starts again with
     * false.
     */
    private boolean adShown = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_new);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.settings));
        fixPreferences();
        replaceFragment(new NewSettingsFragment());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!AppUtil.isHideAds() && !adShown) {
            adShown = true;
            // The delay runs on a new thread and the callback on the main thread. The ad is shown
            // only if isResume() holds, the interstitial has finished loading and ads are enabled
            // at that moment; otherwise nothing happens.
            Observable.timer(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    if (isResume() && ProxyClient.getInstance().getInterstitialAd().isLoaded() && ProxyClient.getInstance().isAdsEnabled()) {
                        ProxyClient.getInstance().getInterstitialAd().show();
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });


        }
    }

    // Converts values stored as int into the string form used by list preferences
    private void fixPreferences() {
        // Each key has its own try, so a failure on the first, such as a ClassCastException when
        // it is already a string, doesn't stop the second. An int 2 becomes "2"; a missing key
        // becomes "0".
        try {
            PreferenceManager.getDefaultSharedPreferences(NewSettingsActivity.this).edit()
                    .putString(KEY_DISPLAY_VARIANT, String.valueOf(PreferenceManager.getDefaultSharedPreferences(NewSettingsActivity.this)
                            .getInt(KEY_DISPLAY_VARIANT, 0))).apply();
        } catch (Exception ex) {

        }
        try {
            PreferenceManager.getDefaultSharedPreferences(NewSettingsActivity.this).edit()
                    .putString(KEY_MENU_CALL, String.valueOf(PreferenceManager.getDefaultSharedPreferences(NewSettingsActivity.this)
                            .getInt(KEY_MENU_CALL, 0))).apply();
        } catch (Exception ex) {

        }
    }

    public static class NewSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,
            Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.app_settings);

            Preference preference = findPreference(KEY_PROXY);
            // Locale.ENGLISH keeps the %d port in ASCII digits on any device, so port 8080 always
            // prints as "8080". The title is built only here, so it shows the proxy as it was when
            // the screen was created.
            preference.setTitle(String.format(Locale.ENGLISH, "%s - %s:%d %s", getString(R.string.proxy),
                    ProxyStorage.getProxyHost(getActivity()), ProxyStorage.getProxyPort(getActivity()), ProxyStorage.getProxyCountry(getActivity())));
            preference.setOnPreferenceClickListener(this);

            preference = findPreference(KEY_ADS);
            // With ads hidden the entry is removed from the screen and gets no listener; otherwise
            // taps open the store page.
            if (AppUtil.isHideAds()) {
                getPreferenceScreen().removePreference(preference);
            } else {
                preference.setOnPreferenceClickListener(this);
            }

            preference = findPreference(KEY_DISPLAY_VARIANT);
            preference.setOnPreferenceChangeListener(this);


            preference = findPreference(KEY_SPEEDTEST);
            preference.setOnPreferenceClickListener(this);



            preference = findPreference(KEY_NOTIFICATION_SOUND);
            preference.setOnPreferenceClickListener(this);

            preference = findPreference(KEY_DOWNLOAD_FOLDER);
            preference.setOnPreferenceClickListener(this);

            preference = findPreference(KEY_USE_PIN);
            preference.setOnPreferenceClickListener(this);

            // The same entry is looked up again and also removed from the KEY_SYSTEM group. A
            // group's removePreference acts on its own children, so this covers an ads entry
            // placed inside that group.
            preference = findPreference(KEY_ADS);
            if (AppUtil.isHideAds()) {
                PreferenceGroup preferenceCategory = (PreferenceGroup) getPreferenceScreen().findPreference(KEY_SYSTEM);
                preferenceCategory.removePreference(preference);
            }


        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only RESULT_OK is handled, so a cancelled picker leaves the settings unchanged.
            // Codes 5 and 6 match the ones passed to startActivityForResult in onPreferenceClick.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 5) {
                    // The ringtone picker reports the silent choice as a null URI, which is passed
                    // on as it is.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    PreferenceHelper.getInstance().setNotificationSound(uri);
                } else if (requestCode == 6) {
                    // The folder picker returns the chosen path in the "data" extra.
                    PreferenceHelper.getInstance().setDownloadFolder(data.getExtras().getString("data"));
                }
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            switch (preference.getKey()) {
                case KEY_PROXY:
                    startActivity(new Intent(getActivity(), NewChangeProxyActivity.class));
                    // The proxy title is only built in onCreate, so this screen is closed rather
                    // than left behind showing the old proxy.
                    getActivity().finish();
                    break;
                case KEY_ADS:
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.altatia.proxyclientforvk.pro"));
                    startActivity(browserIntent);
                    break;
                case KEY_SPEEDTEST:
                    startActivity(new Intent(getActivity(), TestActivity.class));
                    break;

                case KEY_DOWNLOAD_FOLDER:
                    // Both pickers need read and write storage permission. When it is missing, it
                    // is requested with code 0 and the picker isn't opened on this tap.
                    if (((BaseActivity) getActivity()).checkReadWritePermissions()) {
                        Intent intent = new Intent(getActivity(), FolderPicker.class);
                        // The current download folder is passed as the picker's starting location.
                        intent.putExtra("location", PreferenceHelper.getInstance().getDownloadFolder());
                        startActivityForResult(intent, 6);
                    } else requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    break;
                case KEY_NOTIFICATION_SOUND:
                    if (((BaseActivity) getActivity()).checkReadWritePermissions()) {
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification_sound));
                        // A null existing URI opens the picker with no sound preselected.
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                        startActivityForResult(intent, 5);
                    } else requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    break;
                case KEY_USE_PIN:
                    // Any PIN entered replaces the stored one straight away, with no second entry
                    // to confirm it; the dialog is dismissed before saving.
                    final PinCodeDialog pinCodeDialog = new PinCodeDialog();
                    pinCodeDialog.setOnPinEnteredListener(new PinView.OnPinEnteredListener() {
                        @Override
                        public void onPinEntered(String pin) {
                            pinCodeDialog.dismiss();
                            PreferenceHelper.getInstance().setPin(pin);
                            Toast.makeText(getActivity(), getString(R.string.pin_saved), Toast.LENGTH_SHORT).show();
                        }
                    });
                    pinCodeDialog.show(getActivity().getFragmentManager(), PinCodeDialog.class.getSimpleName());
                    break;
            }
            // False lets the preference's own click handling run as well.
            return false;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            switch (preference.getKey()) {
                case KEY_DISPLAY_VARIANT:
                    Toast.makeText(getActivity(), R.string.online_will_change, Toast.LENGTH_LONG).show();
                    // True lets the chosen value be persisted, as a string like the ones
                    // fixPreferences writes. Only this key has a change listener, so the false
                    // below is reached by no other entry set up here.
                    return true;
            }
            return false;
        }

    }
}
