/*
 * Opens each header page of the settings activity and checks the preferences it holds and their
 * defaults. For the log page it also checks that an emptied uid is refused and that the folder
 * entered there is where a newly created service puts its CSV file.
 */
package de.sysaria.wiai.ktr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KTRObserverConfigurationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// clicks a header, which opens its page in place
	private PreferenceFragment open(int position) {
		KTRObserverConfiguration activity = Robolectric
				.setupActivity(KTRObserverConfiguration.class);
		List<PreferenceActivity.Header> headers = new ArrayList<>();
		activity.onBuildHeaders(headers);
		activity.onHeaderClick(headers.get(position), position);
		// Executing the pending transactions now attaches the page's fragment, so it is the first
		// fragment in the manager when it is returned. Position 0 is the log page and position 1
		// the settings page.
		activity.getFragmentManager().executePendingTransactions();
		return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
	}

	@Test
	public void logPageSetsWhereTheNextCsvGoes() {
		PreferenceFragment log = open(0);
		assertTrue(log.findPreference("pref_interval") instanceof CheckBoxPreference);
		assertArrayEquals(new CharSequence[] { "10000", "30000", "60000", "300000" },
				((ListPreference) log.findPreference("updates_interval")).getEntryValues());
		// The uid starts out as "0".
		assertEquals("0", ((EditTextPreference) log.findPreference("pref_enteruid")).getText());
		// an emptied uid, which the service could not read, is not stored
		ListView list = log.getView().findViewById(android.R.id.list);
		// Position 3 in the page's list is clicked as the uid entry, which opens its edit dialog
		// with the text field under android.R.id.edit.
		list.performItemClick(null, 3, 3);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog click finish before the stored value is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(log.getActivity())
				.getString("pref_enteruid", null));
		((EditTextPreference) log.findPreference("pref_filepath")).setText(folder.getRoot().getPath());
		// Creating the service, without any start command, is enough for one file to appear in the
		// chosen folder.
		Robolectric.buildService(KTRObserverService.class).create();
		assertEquals(1, folder.getRoot().listFiles().length);
	}

	@Test
	public void settingsPageHoldsChecksSwitchedOn() {
		PreferenceFragment settings = open(1);
		// Both checks are on by default.
		assertTrue(((CheckBoxPreference) settings.findPreference("pref_gps")).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("pref_cell")).isChecked());
	}
}
