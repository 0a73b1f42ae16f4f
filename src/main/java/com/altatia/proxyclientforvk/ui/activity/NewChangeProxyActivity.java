/*
 * Lets the user edit the proxy host and port kept in ProxyStorage. The activity first rewrites the
 * stored "port" preference from int to string, then shows a preference fragment built from
 * proxy_settings. The fragment checks each host or port edit, writes accepted values to
 * ProxyStorage and reads them back into the summary and text field, and resets the country
 * summary. Its change handler returns false, so the preference framework never persists the raw
 * input itself. A click on the restore-defaults entry resets ProxyStorage and refills every field.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.model.ProxyStorage;

/**
 * The activity only sets up the screen; all proxy editing happens in the nested fragment.
 */
public class NewChangeProxyActivity extends BaseActivity {

    /**
     * Key of the restore-defaults entry in proxy_settings; the fragment's click handler switches
     * on it.
     */
    private static final String KEY_RESTORE_DEFAULTS = "keyRestoreDefaults";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_new);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.change_proxy));
        // Runs before the fragment is created, so the "port" preference already holds a string
        // when the EditTextPreference reads it.
        fixPreferences();
        replaceFragment(new ChangeProxyFragment());
    }

    // Converts a port stored as int into the string form used by EditTextPreference
    private void fixPreferences() {
        try {
            // A stored int such as 8080 becomes "8080"; with no value at all getInt gives 0 and
            // "0" is written. If the value is already a string, getInt throws ClassCastException
            // and the empty catch leaves it as it is.
            PreferenceManager.getDefaultSharedPreferences(NewChangeProxyActivity.this).edit()
                    .putString("port", String.valueOf(PreferenceManager.getDefaultSharedPreferences(NewChangeProxyActivity.this)
                    .getInt("port", 0))).apply();
        } catch (Exception ex) {

        }
    }

    public static class ChangeProxyFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
            Preference.OnPreferenceClickListener {

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.proxy_settings);
            // Host and port get change listeners and restore-defaults gets a click listener;
            // summaries are filled only after all three are wired.
            Preference preference = findPreference("host");
            preference.setOnPreferenceChangeListener(this);
            preference = findPreference("port");
            preference.setOnPreferenceChangeListener(this);
            preference = findPreference(KEY_RESTORE_DEFAULTS);
            preference.setOnPreferenceClickListener(this);
            updateSummaries();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            switch (preference.getKey()) {
                case "host":
                    // Non-string or empty input is ignored without a message, keeping the stored
                    // host. Accepted text is trimmed before storing, so " host " is kept as
                    // "host".
                    if (newValue instanceof String && !TextUtils.isEmpty((String) newValue)) {
                        ProxyStorage.setProxyHost(getActivity(), ((String) newValue).trim());
                        // Summary and text are read back from ProxyStorage rather than taken from
                        // newValue, so the screen shows what was actually stored.
                        preference.setSummary(ProxyStorage.getProxyHost(getActivity()));
                        ((EditTextPreference) preference).setText(ProxyStorage.getProxyHost(getActivity()));
                        //reset country
                        preference = findPreference("country");
                        preference.setSummary(getString(R.string.unknown));
                    }
                    break;
                case "port":
                    if (newValue instanceof String && !TextUtils.isEmpty((String) newValue)) {
                        int port;
                        // Text that is not a number, or is not a port from 1 to 65535 (e.g. "0" or
                        // "99999"), shows a toast and leaves the stored port unchanged.
                        try {
                            // Trimming first lets " 8080 " parse as 8080 instead of failing.
                            port = Integer.parseInt(((String) newValue).trim());
                            if (port < 1 || port > 65535) throw new NumberFormatException(newValue + " is not a port");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(getActivity(), R.string.invalid_port, Toast.LENGTH_SHORT).show();
                            // Leaves the switch before anything is stored; the method then returns
                            // false as on every other path.
                            break;
                        }
                        ProxyStorage.setProxyPort(getActivity(), port);
                        preference.setSummary(String.valueOf(ProxyStorage.getProxyPort(getActivity())));
                        ((EditTextPreference) preference).setText(String.valueOf(ProxyStorage.getProxyPort(getActivity())));
                        //reset country
                        preference = findPreference("country");
                        preference.setSummary(getString(R.string.unknown));
                    }
                    break;
            }
            // False tells the preference not to persist newValue itself; ProxyStorage and the
            // explicit setText calls above already hold the accepted value.
            return false;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            switch (preference.getKey()) {
                case KEY_RESTORE_DEFAULTS:
                    // After ProxyStorage is reset, updateSummaries copies the default host, port
                    // and country back into the visible entries.
                    ProxyStorage.setToDefaults(getActivity());
                    updateSummaries();
                    break;
            }
            return false;
        }

        /**
         * Fills summaries and fields from ProxyStorage. Runs on creation and after restoring
         * defaults.
         */
        private void updateSummaries() {
            Preference preference = findPreference("host");
            preference.setSummary(ProxyStorage.getProxyHost(getActivity()));
            // The stored values are also set as each entry's default value.
            preference.setDefaultValue(ProxyStorage.getProxyHost(getActivity()));
            ((EditTextPreference) preference).setText(ProxyStorage.getProxyHost(getActivity()));
            preference = findPreference("port");
            preference.setSummary(String.valueOf(ProxyStorage.getProxyPort(getActivity())));
            preference.setDefaultValue(ProxyStorage.getProxyPort(getActivity()));
            ((EditTextPreference) preference).setText(String.valueOf(ProxyStorage.getProxyPort(getActivity())));
            preference = findPreference("country");
            preference.setSummary(ProxyStorage.getProxyCountry(getActivity()));
        }
    }
}
