/*
 * Keeps its own model of the device. A stack of activity controllers holds the front screen as its
 * last entry, services are kept by class name so a second start reaches the same instance, and a
 * count records the toasts already printed. Each input line goes through touch, which acts on the
 * topmost shown window, idles the main looper and then calls follow to carry out what the app
 * asked of the system, after which show prints the new state.
 */
package de.sysaria.wiai.ktr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part, to try the app by hand (not part of the test run): it resolves the launcher
 * activity from the manifest through the package manager, starts it under Robolectric and prints
 * what the screen shows. Each input line then is a touch: the text of a control, list entry or
 * menu item clicks it, "type TEXT" fills the text field on screen, "back" goes back and
 * "wait SECONDS" lets time pass. Activities and services that the app starts are started here.
 */
@RunWith(RobolectricTestRunner.class)
public class KTRObserverPhone {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int toastsShown = 0;

	/**
	 * Runs this class through JUnit so that the stdin loop can be driven from a shell. Failures
	 * print their traces, and the exit status is 0 only when the run succeeded.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(KTRObserverPhone.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void phone() throws Exception {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		show();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		// Reading stops at end of input, so closing stdin ends the session; each line is echoed
		// after "> " before it acts.
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			System.out.println("> " + line);
			touch(line.trim());
			show();
		}
	}

	private Activity top() {
		// The controller added last is the activity in front: start only pushes onto the stack and
		// follow only pops from it.
		return activities.get(activities.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws ClassNotFoundException {
		// The class is loaded from the component's name, so only intents with an explicit
		// component can be started here; setup takes the activity through create, start and
		// resume.
		Class<? extends Activity> type = (Class<? extends Activity>) Class
				.forName(intent.getComponent().getClassName());
		activities.add(Robolectric.buildActivity(type, intent).setup());
	}

	private void touch(String line) throws Exception {
		// The latest dialog may already be dismissed, so it only counts while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		boolean dialogShown = dialog != null && dialog.isShowing();
		if (line.startsWith("wait ")) {
			// Each second sleeps in real time and then advances the main looper's clock by one
			// second, so both threads and scheduled handler work move on. "wait 3" makes three
			// such rounds, and a count that is not a number throws out of the session.
			for (int i = Integer.parseInt(line.substring(5)); i > 0; i--) {
				Thread.sleep(1000);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
		} else if (line.equals("type") || line.startsWith("type ")) {
			List<View> fields = new ArrayList<>();
			collect(screen(), fields);
			for (View field : fields) {
				if (field instanceof EditText) {
					((EditText) field).setText(line.substring(4).trim());
				}
			}
		} else if (line.equals("back") && dialogShown) {
			// While a dialog is up, back cancels the dialog instead of the activity.
			dialog.cancel();
		} else if (line.equals("back")) {
			top().onBackPressed();
		} else if (!click(screen(), line) && !(!dialogShown && clickMenu(line))) {
			System.out.println("(nothing shows \"" + line + "\")");
		}
		// Idling runs the work posted by the action before follow reads the queues it filled.
		shadowOf(Looper.getMainLooper()).idle();
		follow();
	}

	// starts and stops what the app asked for, and closes finished activities
	private void follow() throws Exception {
		// Intents for this package start their activity here; any other intent, such as a settings
		// action, is only printed.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
			if (intent.getComponent() != null
					&& intent.getComponent().getPackageName().equals(app.getPackageName())) {
				start(intent);
			} else {
				System.out.println("(opens " + intent.getAction() + ")");
			}
		}
		// Stops are handled before starts, so a service stopped and started within one step is
		// destroyed and then built again fresh.
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null;) {
			ServiceController<? extends Service> service = services
					.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			String name = intent.getComponent().getClassName();
			// A service that is already running only gets another start command, as on a device.
			if (!services.containsKey(name)) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
				services.put(name, Robolectric.buildService(type, intent).create());
			}
			services.get(name).startCommand(0, 1);
		}
		// a service that stopped itself is destroyed, as the system does
		for (String name : new ArrayList<>(services.keySet())) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				services.remove(name).destroy();
			}
		}
		// Finishing activities are popped through pause, stop and destroy, but the bottom one
		// stays, so top() always has something to return.
		while (activities.size() > 1 && top().isFinishing()) {
			activities.remove(activities.size() - 1).pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View screen() {
		// Window views are in the order they were added, so the last shown one, such as a dialog
		// over the activity, is what the user sees. The activity's decor view is the fallback.
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = windows.size() - 1; i >= 0; i--) {
			if (windows.get(i).isShown()) {
				return windows.get(i);
			}
		}
		return top().getWindow().getDecorView();
	}

	// the shown views in drawing order
	private static void collect(View view, List<View> views) {
		// A hidden view ends the walk of its whole subtree, so nothing inside it is collected.
		if (!view.isShown()) {
			return;
		}
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}

	private static boolean click(View root, String text) {
		List<View> views = new ArrayList<>();
		collect(root, views);
		for (View view : views) {
			// The first shown TextView whose text equals the line is the one that gets clicked.
			if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
				// Inside a list, the row's position is looked up and an item click is made, since
				// list entries such as preference headers react to item clicks rather than to
				// clicks on their views.
				for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
					if (row.getParent() instanceof AdapterView) {
						AdapterView<?> list = (AdapterView<?>) row.getParent();
						int position = list.getPositionForView(row);
						list.performItemClick(row, position, list.getItemIdAtPosition(position));
						return true;
					}
				}
				// Otherwise the nearest clickable view, starting from the text and going upward,
				// gets the click. If none is clickable, the search goes on with the next matching
				// text.
				for (View target = view; target != null; target = target.getParent() instanceof View
						? (View) target.getParent() : null) {
					if (target.isClickable()) {
						target.performClick();
						return true;
					}
				}
			}
		}
		return false;
	}

	private Menu menu() {
		// A fresh RoboMenu is filled by the front activity's own callback each time, so the titles
		// follow whichever activity is on top, and an activity without a menu yields none.
		Menu menu = new RoboMenu(top());
		top().onCreateOptionsMenu(menu);
		return menu;
	}

	private boolean clickMenu(String title) {
		Menu menu = menu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				top().onOptionsItemSelected(menu.getItem(i));
				return true;
			}
		}
		return false;
	}

	private void show() {
		System.out.println("--- " + top().getClass().getSimpleName() + " ---");
		List<View> views = new ArrayList<>();
		collect(screen(), views);
		for (View view : views) {
			// Checkables are marked "(on)" or "(off)". A TextView is printed when it has text or
			// is checkable, while other checkables and progress bars are printed by class name
			// only.
			String state = view instanceof Checkable
					? (((Checkable) view).isChecked() ? " (on)" : " (off)") : "";
			if (view instanceof TextView && (((TextView) view).length() > 0 || view instanceof Checkable)) {
				System.out.println("[" + view.getClass().getSimpleName() + "] "
						+ ((TextView) view).getText() + state);
			} else if (view instanceof Checkable || view instanceof ProgressBar) {
				System.out.println("[" + view.getClass().getSimpleName() + "]" + state);
			}
		}
		Menu menu = menu();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			titles.add(item.getTitle().toString());
		}
		if (!titles.isEmpty()) {
			System.out.println("Menu: " + String.join(", ", titles));
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		// toastsShown carries over between calls, so each toast is printed once; its text is read
		// from the shadow's field by reflection.
		for (; toastsShown < toasts.size(); toastsShown++) {
			Object text = ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text");
			System.out.println("Toast: " + text);
		}
		NotificationManager notifications = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every active notification is printed after each step, so one keeps showing up until it
		// is cancelled.
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			System.out.println("Notification: " + notification.tickerText);
		}
	}
}
