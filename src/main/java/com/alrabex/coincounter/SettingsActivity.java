package com.alrabex.coincounter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import java.util.List;

/**
 * Settings screen on PreferenceActivity, with a support action bar supplied through
 * DelegatePreferenceActivity. Headers come from pref_headers, and two nested fragments fill the
 * general and about pages.
 */
public class SettingsActivity extends DelegatePreferenceActivity {
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value. When the selected currency changes, the counts
     * are reset.
     */
    private static Preference.OnPreferenceChangeListener sSummaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value is not among the entry values, for
                // example the "" default used before anything is stored. The summary then becomes
                // null instead of indexing out of range.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

                // Only the currency preference can reset counts, and only once a CurrencyCoins
                // instance exists. Without one there is nothing to reset.
                if (preference.getKey().compareTo("selected_currency") == 0 && CurrencyCoins.getInstance() != null) {
                    // Counts are reset only when the value differs from the active currency code.
                    // Binding the summary passes the stored value, so opening the screen without
                    // changing the currency leaves counts intact whenever that value matches.
                    if (stringValue.compareTo(CurrencyCoins.getInstance().currencyCode) == 0) {
                        // same currency as before, nothing to reset
                    } else // selected currency changed!
                    {
                        // need to reset the counts.
                        CurrencyCoins.getInstance().reset();
                    }
                }
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets every new value be stored; false would reject the change.
            return true;
        }
    };

    /**
     * Returns whether the device has an extra-large screen.
     */
    private static boolean isXLargeTablet(Context context) {
        // screenLayout packs several fields, so the size bits are masked out before comparing. Any
        // size at or above XLARGE counts.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sSummaryUpdater
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sSummaryUpdater);

        // Trigger the listener immediately with the preference's
        // current value.
        sSummaryUpdater.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    // Shows the "up" button in the action bar.
    private void setupActionBar() {
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Fragment names must match exactly. A new preference fragment has to be added to this
        // list or it will be refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || AboutPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Headers and content are shown side by side only on extra-large screens.
        return isXLargeTablet(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the delegate is already set up when the action bar is
        // requested.
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes this screen and returns to whatever started it.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This fragment shows general preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            // Without this, the fragment's onOptionsItemSelected never receives the home item.
            setHasOptionsMenu(true);

            // Bind the summary of the currency preference to its value.
            bindPreferenceSummaryToValue(findPreference("selected_currency"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                // Home from a fragment page starts a fresh SettingsActivity instead of finishing
                // this one.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows information text
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AboutPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
