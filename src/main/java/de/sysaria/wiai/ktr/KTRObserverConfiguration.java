package de.sysaria.wiai.ktr;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import java.util.List;

/**
 * Settings screen: its headers open the log page and the settings page.
 */
public class KTRObserverConfiguration extends PreferenceActivity {

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
	}

	// folder, interval and uid of the log
	public static class LogFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_log);
			// The service reads the uid as a number, so an emptied field is not stored.
			findPreference("pref_enteruid").setOnPreferenceChangeListener(
					new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object value) {
							return !value.toString().isEmpty();
						}
					});
		}
	}

	// GPS and cell checks
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_settings);
		}
	}
}
