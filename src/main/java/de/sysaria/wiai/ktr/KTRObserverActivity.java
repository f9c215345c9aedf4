package de.sysaria.wiai.ktr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Iterator;
import java.util.List;

// TODO SDK API damit arbeiten?
@SuppressLint("ParserError")
public class KTRObserverActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private CompoundButton serviceToggle;
	private ProgressBar progressBar;
	private Button mobile;
	private Button locale;
	private Button startService;
	private Button stopService;

	private NotificationManager mNotificationManager;
	// The same id posts and cancels the notification, so both calls must keep using this value.
	final int KTR_ID = 1;
	private PopupWindow popup;
	private LinearLayout popupLayout;
	private SharedPreferences prefs;

	private KTRObserverRunningProcesses running;
	private List<ActivityManager.RunningTaskInfo> runningList;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// get toggle
		serviceToggle = (ToggleButton) findViewById(R.id.service_toggle);
		serviceToggle.setOnCheckedChangeListener(this);
		// Hidden until mobile or local is chosen in onClick, so the service cannot be started
		// before a mode is stored.
		serviceToggle.setVisibility(View.INVISIBLE);

		// get progressBar
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		// Get mobile button
		mobile = (Button) findViewById(R.id.service_mobile);
		mobile.setOnClickListener(this);
		// is it necessary to apply listener or not
		// Get local button
		locale = (Button) findViewById(R.id.service_locale);
		locale.setOnClickListener(this);

		// TODO why is popup useful when have service
		// PopupWindow
		popup = new PopupWindow();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Settings Menu: configuration, processes and reset
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pref_menu, menu);
		return true;
	}

	// handle submenu button click
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.service_configuration:
			startActivity(new Intent(this, KTRObserverConfiguration.class));
			return true;

		case R.id.service_processes:
			getRequiredProcess();
			return true;

		case R.id.service_reset:

			// stop service
			// if user presses reset -> reset logging
			stopService(new Intent(this, KTRObserverService.class));

			progressBar.setVisibility(View.GONE);

			locale.setVisibility(View.VISIBLE);
			mobile.setVisibility(View.VISIBLE);
			serviceToggle.setVisibility(View.INVISIBLE);

			// The reset toast shows only while the toggle is still checked; then the notification
			// goes and the toggle is unchecked without its listener, so the next tap starts again.
			if (serviceToggle.isChecked()) {
				Toast.makeText(this,
						"Reset capturing. Log data in configured folder.",
						Toast.LENGTH_SHORT).show();
				mNotificationManager.cancel(KTR_ID);
				serviceToggle.setOnCheckedChangeListener(null);
				serviceToggle.setChecked(false);
				serviceToggle.setOnCheckedChangeListener(this);
			}

			return true;

		// stopService must come before System.exit, since nothing after the exit runs; the break
		// and the final return true are never reached.
		case R.id.service_quit:

			// first: stop service
			stopService(new Intent(this, KTRObserverService.class));
			// second exit to phone main
			System.exit(0);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;

	}

	@Override
	public void onClick(View v) {

		// TODO toggle eine Sekunde vor Stop? - Service stoppt erst nachdem
		// toggle deaktiviert?

		SharedPreferences.Editor editor = prefs.edit();

		// Mobile mode stores prefs_gps = true, hides the other choice and reveals the toggle. A
		// view can match only one of the two ifs.
		if (v.equals(mobile)) {
			editor.putBoolean("prefs_gps", true);
			editor.commit();

			locale.setVisibility(View.INVISIBLE);
			serviceToggle.setVisibility(View.VISIBLE);
			// is it useful to check gps here
			checkEnableGPS();

		}
		if (v.equals(locale)) {
			editor.putBoolean("prefs_gps", false);
			editor.commit();

			mobile.setVisibility(View.INVISIBLE);
			serviceToggle.setVisibility(View.VISIBLE);
		}
	}

	// check if necessary -> service handles this automatically (stops service
	// when gps is disabled)?

	private void checkEnableGPS() {

		Boolean hasGPS = prefs.getBoolean("pref_gps", true);

		if (hasGPS) {
			// Check if GPS is enabled
			String provider = Settings.Secure
					.getString(getContentResolver(),
							Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

			// LOCATION_PROVIDERS_ALLOWED is a comma-separated provider list, so a substring match
			// on "gps" detects it.
			if (provider.contains("gps")) { // if gps is enabled
				Toast.makeText(this, "GPS enabled", Toast.LENGTH_LONG).show();
			} else {
				// if gps disabled open the location settings

				startActivityForResult(new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
			}
		}
	}

	// running processes

	private void getRequiredProcess() {

		// Prompts for a name fragment and lists the matching running processes as toasts.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Processes");
		alert.setMessage("Please enter desired process:");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);

		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				Editable value = input.getText();
				// SERVICE process
				runningProcesses(value.toString());
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		alert.show();

	}

	// SERVICE (root) process
	private void runningProcesses(String search) {

		ActivityManager actvityManager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = actvityManager
				.getRunningAppProcesses();

		Iterator<ActivityManager.RunningAppProcessInfo> i = procInfos.iterator();
		String output = "";

		Boolean result = false;

		// Every process whose name contains the search text gets its own toast; an empty search
		// matches every process.
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo proc = i.next();

			if (proc.processName.contains(search)) {

				result = true;
				output = proc.processName + " " + proc.uid + "\n";
				int duration = Toast.LENGTH_SHORT;

				Toast.makeText(this, output, duration).show();
			}

		}

		// "No results" appears only when no process matched.
		if (!result) {
			output = "No results";
			int duration = Toast.LENGTH_SHORT;

			Toast.makeText(this, output, duration).show();
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton serviceToggle,
			boolean isChecked) {

		// The parameter shadows the field of the same name, so the state is read from the view
		// that fired the event.
		if (serviceToggle.isChecked()) {
			// seriviceToggle checked -> start background service
			// services running in own thread?

			progressBar.setVisibility(View.VISIBLE);

			// A missing prefs_gps entry counts as true, so GPS is checked unless local mode was
			// stored.
			if (prefs.getBoolean("prefs_gps", true)) {
				checkEnableGPS(); // start this even when wifi is used?
			}

			startService(new Intent(this, KTRObserverService.class));

			// Notification
			// Get NotificationManager

			String ns = Context.NOTIFICATION_SERVICE;
			// Kept in a field because the else branch cancels the notification through it, and it
			// is only assigned when the toggle is switched on.
			mNotificationManager = (NotificationManager) getSystemService(ns);

			// PendingIntent
			// TODO Stop Intent

			// build Notification
			int icon = R.drawable.ktr;
			CharSequence tickerText = "KTR-Observer-Service started";
			long when = System.currentTimeMillis();
			final Notification notification = new Notification(icon, tickerText,
					when);

			Context context = getApplicationContext();
			CharSequence contentTitle = "KTR-Observer-Service";
			CharSequence contentText = "Observer is logging data";

			Intent stopper = new Intent(this, KTRObserverService.class);

			// Tapping the notification relaunches the intent that started this activity.
			PendingIntent contentIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, getIntent(), 0);
			notification.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);

			// Launch Notification

			// id allows you to update the notification later on
			mNotificationManager.notify(KTR_ID, notification);
		} else { // service toggled off -> stop background service

			// Cancel Notification
			mNotificationManager.cancel(KTR_ID);
			stopService(new Intent(this, KTRObserverService.class));

			progressBar.setVisibility(View.GONE);

			// Returns the screen to mode selection: both choices visible, toggle hidden.
			locale.setVisibility(View.VISIBLE);
			mobile.setVisibility(View.VISIBLE);
			serviceToggle.setVisibility(View.INVISIBLE);

			Toast.makeText(this,
					"Stop capturing. Log data in configured folder.",
					Toast.LENGTH_SHORT).show();
		}
	}
}
