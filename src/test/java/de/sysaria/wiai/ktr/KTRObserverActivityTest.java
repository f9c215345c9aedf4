/*
 * Checks the main activity under Robolectric by clicking its views and menu items and then reading
 * back what the shadows recorded: stored preferences, view visibilities, toasts, started or
 * stopped services and activities, and the posted notification. A fresh activity is set up before
 * each test, and prefs reads the default shared preferences that the activity writes to. The
 * helper loggingOn first picks local mode, which makes the toggle visible, and then taps that
 * toggle.
 */
package de.sysaria.wiai.ktr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KTRObserverActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private KTRObserverActivity activity;

	@Before
	public void start() {
		// setupActivity takes the activity through create, start and resume, so its views and
		// listeners exist before a test clicks them.
		activity = Robolectric.setupActivity(KTRObserverActivity.class);
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	/**
	 * This is the starting screen: both mode buttons are shown, the toggle is hidden but keeps its
	 * space (INVISIBLE), and the progress bar is removed from the layout (GONE).
	 */
	private void assertModeChoice() {
		assertEquals(View.VISIBLE, visibility(R.id.service_mobile));
		assertEquals(View.VISIBLE, visibility(R.id.service_locale));
		assertEquals(View.INVISIBLE, visibility(R.id.service_toggle));
		assertEquals(View.GONE, visibility(R.id.progressBar));
	}

	/**
	 * Hands the activity a menu item with this id, as if it had been picked from the options menu.
	 */
	private void select(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under the activity's KTR_ID, which is null once it has
		// been cancelled.
		return shadowOf(manager).getNotification(activity.KTR_ID);
	}

	private void loggingOn() {
		activity.findViewById(R.id.service_locale).performClick();
		activity.findViewById(R.id.service_toggle).performClick();
	}

	@Test
	public void launcherOpensModeChoiceAndMenu() {
		// The launcher intent that the manifest declares resolves to this activity.
		assertEquals(KTRObserverActivity.class.getName(), app.getPackageManager()
				.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
		assertModeChoice();
		assertEquals("Mobile", ((Button) activity.findViewById(R.id.service_mobile)).getText());
		assertEquals("Local", ((Button) activity.findViewById(R.id.service_locale)).getText());
		Menu menu = new RoboMenu(activity);
		// Fills a RoboMenu through the activity's own menu callback, so the titles can be read in
		// their order.
		activity.onCreateOptionsMenu(menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		assertEquals(Arrays.asList("Reset", "Processes", "Configuration", "Quit"), titles);
	}

	@Test
	public void mobileModeStoresGpsAndFindsGpsEnabled() {
		activity.findViewById(R.id.service_mobile).performClick();
		// The mode buttons store their choice under "prefs_gps", which is a different key from the
		// settings page's "pref_gps" check used in the next test.
		assertTrue(prefs.getBoolean("prefs_gps", false));
		assertEquals(View.INVISIBLE, visibility(R.id.service_locale));
		assertEquals(View.VISIBLE, visibility(R.id.service_toggle));
		// The GPS provider is left at its default, which the activity treats as on, so it only
		// shows a toast and opens no settings.
		assertEquals("GPS enabled", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void mobileModeOpensLocationSettingsWhileGpsIsOffAndChecked() {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With GPS off, location settings open only while "pref_gps" is set: off starts no
		// activity, and on starts ACTION_LOCATION_SOURCE_SETTINGS. commit writes synchronously, so
		// the next click sees the new value.
		prefs.edit().putBoolean("pref_gps", false).commit();
		activity.findViewById(R.id.service_mobile).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		prefs.edit().putBoolean("pref_gps", true).commit();
		activity.findViewById(R.id.service_mobile).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void localModeStoresNoGps() {
		activity.findViewById(R.id.service_locale).performClick();
		assertFalse(prefs.getBoolean("prefs_gps", true));
		assertEquals(View.INVISIBLE, visibility(R.id.service_mobile));
		assertEquals(View.VISIBLE, visibility(R.id.service_toggle));
	}

	@Test
	public void loggingOnStartsServiceAndPostsNotification() {
		loggingOn();
		// Turning logging on shows the progress bar, starts KTRObserverService and posts a
		// notification whose tap intent leads back to this activity's component.
		assertEquals(View.VISIBLE, visibility(R.id.progressBar));
		assertEquals(KTRObserverService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		Notification notification = notification();
		assertEquals("KTR-Observer-Service started", notification.tickerText.toString());
		assertEquals(activity.getIntent().getComponent(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent());
	}

	@Test
	public void loggingOffStopsServiceAndShowsModeChoice() {
		loggingOn();
		// A second tap on the toggle turns logging off: the notification is cancelled, the service
		// stop is recorded and the mode choice comes back.
		activity.findViewById(R.id.service_toggle).performClick();
		assertNull(notification());
		assertEquals(KTRObserverService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertModeChoice();
		assertEquals("Stop capturing. Log data in configured folder.",
				ShadowToast.getTextOfLatestToast());
	}

	private void searchProcesses(String search) {
		select(R.id.service_processes);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(search);
		// The dialog's view is the search EditText, and the positive button runs the search.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the click queued on the main looper, so the toast can be read right
		// after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void processesToastsMatchesOrNoResults() {
		searchProcesses("sysaria");
		// "sysaria" is part of this app's package name, so the single match is the app itself,
		// listed as package, a space, its uid and a newline.
		assertEquals(app.getPackageName() + " " + app.getApplicationInfo().uid + "\n",
				ShadowToast.getTextOfLatestToast());
		searchProcesses("no such process");
		assertEquals("No results", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetStopsServiceAndShowsModeChoice() {
		loggingOn();
		// Drains the start recorded by the first loggingOn, so the check after the second
		// loggingOn sees a new start rather than the old one.
		shadowOf(app).getNextStartedService();
		select(R.id.service_reset);
		assertEquals(KTRObserverService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertModeChoice();
		assertEquals("Reset capturing. Log data in configured folder.",
				ShadowToast.getTextOfLatestToast());
		assertNull(notification());
		// the next tap starts logging again
		loggingOn();
		assertEquals(KTRObserverService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	@SuppressWarnings("removal")
	public void quitStopsServiceThenExits() {
		SecurityManager before = System.getSecurityManager();
		// checkPermission accepts everything, so installing this manager and the rest of the test
		// can go ahead. checkExit throws instead, so the System.exit triggered by Quit lands in
		// the catch with its status rather than ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			select(R.id.service_quit);
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The previous manager is restored in finally, even when no exit came and fail threw.
			System.setSecurityManager(before);
		}
		// The stop was recorded even though exit was called, so the service was stopped before the
		// exit.
		assertEquals(KTRObserverService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void configurationOpensSettingsScreen() {
		// Configuration starts the settings activity.
		select(R.id.service_configuration);
		assertEquals(KTRObserverConfiguration.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
