/*
 * Tests the settings screen, the proxy screen and the PIN lock under Robolectric, with the stub
 * server in place. The proxy country is set in setup because it appears in the proxy title. The
 * helpers call preference listeners directly instead of clicking list rows, and they find the PIN
 * dialog by the simple name of its class. MainActivity tests use the PIN dialog and lifecycle
 * restarts to check that stored preferences are applied.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.TestSupport;
import com.altatia.proxyclientforvk.model.ProxyStorage;
import com.altatia.proxyclientforvk.ui.PinCodeDialog;
import com.altatia.proxyclientforvk.ui.component.PinView;
import com.altatia.proxyclientforvk.util.PreferenceHelper;
import com.altatia.proxyclientforvk.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.altatia.proxyclientforvk.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings, the proxy screen and the PIN lock.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.useStubServer();
        ProxyStorage.setProxyCountry(org.robolectric.RuntimeEnvironment.getApplication(), "ru");
    }

    private static <T extends Activity> PreferenceFragment fragment(T activity, String tag) {
        // Idling first lets the fragment transaction committed during setup run. Otherwise
        // findFragmentByTag can return null.
        idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // Calls the click listener directly, which skips the preference list's own click handling;
        // it throws if no listener is set.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    private static void change(PreferenceFragment fragment, String key, String value) {
        Preference preference = fragment.findPreference(key);
        // Unlike click, this neither idles nor looks at the boolean the listener returns, so the
        // caller's checks see only what the listener did synchronously.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private static PinView pinView(Activity activity) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(PinCodeDialog.class.getSimpleName());
        // Returns null when no PIN dialog is showing; a later test asserts that after the correct
        // PIN.
        return dialog == null ? null : (PinView) dialog.getView().findViewById(R.id.pinView);
    }

    @Test
    public void settingsShowTheProxyAndOpenTheirScreens() {
        NewSettingsActivity activity = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        PreferenceFragment settings = fragment(activity, "NewSettingsFragment");
        // The title combines host, port and the country set in setUp.
        assertEquals("Прокси - 127.0.0.1:3128 ru", settings.findPreference("keyProxy").getTitle().toString());

        click(settings, "keySpeedtest");
        assertEquals(TestActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The write permission lets the folder click open the picker instead of asking for
        // permission.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(settings, "downloadFolder");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PreferenceHelper.getInstance().getDownloadFolder(), picker.getStringExtra("location"));
        // Request code 6 with a "data" extra is the picker result; the chosen path then becomes
        // the download folder.
        settings.onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra("data", "/sdcard/Docs"));
        assertEquals("/sdcard/Docs", PreferenceHelper.getInstance().getDownloadFolder());

        click(settings, "keyProxy");
        assertEquals(NewChangeProxyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the proxy screen also finishes the settings screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void proxyScreenTakesAHostAndAPortRefusesABadPortAndRestoresTheDefault() {
        // Known defaults let the restore step below be checked against fixed values.
        ProxyStorage.setProxyHostDefault(org.robolectric.RuntimeEnvironment.getApplication(), "127.0.0.1");
        ProxyStorage.setProxyPortDefault(org.robolectric.RuntimeEnvironment.getApplication(), 3128);
        NewChangeProxyActivity activity = Robolectric.buildActivity(NewChangeProxyActivity.class).setup().get();
        PreferenceFragment proxy = fragment(activity, "ChangeProxyFragment");

        change(proxy, "host", " 127.0.0.7 ");
        change(proxy, "port", "8080");
        assertEquals("127.0.0.7", ProxyStorage.getProxyHost(activity));
        assertEquals(8080, ProxyStorage.getProxyPort(activity));
        assertEquals(activity.getString(R.string.unknown), proxy.findPreference("country").getSummary());

        // "80a" is not a number. The screen shows the invalid_port toast, and the stored port
        // stays 8080.
        change(proxy, "port", "80a");
        assertEquals(activity.getString(R.string.invalid_port), ShadowToast.getTextOfLatestToast());
        assertEquals(8080, ProxyStorage.getProxyPort(activity));

        click(proxy, "keyRestoreDefaults");
        assertEquals("127.0.0.1", ProxyStorage.getProxyHost(activity));
        assertEquals("3128", proxy.findPreference("port").getSummary());
    }

    @Test
    public void upButtonAndOnlineAsApplyWhenMainStarts() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        // A hidden up button and display variant "1" are stored before MainActivity starts;
        // variant "1" gives a user agent containing "Windows NT".
        preferences.edit().putBoolean(NewSettingsActivity.KEY_BUTTON_UP, false).putString(NewSettingsActivity.KEY_DISPLAY_VARIANT, "1").apply();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View buttonUp = main.get().navigationView.getHeaderView(0).findViewById(R.id.buttonUp);
        // The default user agent of a fresh WebView, used to check that variant "0" goes back to
        // it.
        String ownAgent = new WebView(main.get()).getSettings().getUserAgentString();
        assertEquals(View.GONE, buttonUp.getVisibility());
        assertTrue(main.get().webView.getSettings().getUserAgentString().contains("Windows NT"));

        // The preferences change while the activity is stopped, and resume applies them to the
        // same header view without recreating the activity.
        main.pause().stop();
        preferences.edit().putBoolean(NewSettingsActivity.KEY_BUTTON_UP, true).putString(NewSettingsActivity.KEY_DISPLAY_VARIANT, "0").apply();
        main.restart().resume();
        assertEquals(View.VISIBLE, buttonUp.getVisibility());
        assertEquals(ownAgent, main.get().webView.getSettings().getUserAgentString());
    }

    @Test
    public void pinIsSetInTheSettings() {
        NewSettingsActivity activity = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        // Clicking keyUsePin opens the PIN dialog, and entering four digits saves the PIN and
        // shows pin_saved.
        click(fragment(activity, "NewSettingsFragment"), "keyUsePin");
        pinView(activity).setPin("4321");
        assertEquals("4321", PreferenceHelper.getInstance().getPin());
        assertEquals(activity.getString(R.string.pin_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinIsAskedAtStartAndAWrongOneRefused() {
        PreferenceHelper.getInstance().setPin("1234");
        MainActivity activity = TestSupport.startMain(new Intent());
        // A wrong PIN shows pin_wrong and clears the entry, leaving the dialog open for another
        // try.
        pinView(activity).setPin("0000");
        assertEquals(activity.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("", pinView(activity).getPin());

        pinView(activity).setPin("1234");
        // After the correct PIN, idling lets the dialog dismiss, so pinView returns null.
        idle();
        assertEquals(activity.getString(R.string.pin_accepted), ShadowToast.getTextOfLatestToast());
        assertNull(pinView(activity));
    }

    @Test
    public void forgottenPinUnregistersPushesClearsThePinAndRestarts() {
        TestSupport.logIn();
        PreferenceHelper.getInstance().setPin("1234");
        MainActivity activity = TestSupport.startMain(new Intent());
        // The reset link in the PIN dialog handles a forgotten PIN.
        activity.getFragmentManager().findFragmentByTag(PinCodeDialog.class.getSimpleName()).getView()
                .findViewById(R.id.textReset).performClick();
        idle();
        // The device is unregistered with the session token, the stored PIN is cleared, and
        // MainActivity starts again with CLEAR_TASK while the current one finishes.
        assertEquals(TestSupport.TOKEN, server.lastCall("account.unregisterDevice").get("access_token"));
        assertNull(PreferenceHelper.getInstance().getPin());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }
}
