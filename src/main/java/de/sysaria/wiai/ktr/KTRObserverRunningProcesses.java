package de.sysaria.wiai.ktr;

import android.app.Activity;
import android.app.ActivityManager;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

public class KTRObserverRunningProcesses extends Activity {

	// TODO Check runnings processes for apps running in foreground
	// Check packagename and then create ktr log

	public List<ActivityManager.RunningTaskInfo> getRunningProcesses() {

		ActivityManager actvityManager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		// Asks for at most 1000 tasks, so the returned list never holds more than that.
		List<ActivityManager.RunningTaskInfo> procInfos = actvityManager.getRunningTasks(1000);

		return procInfos;
	}

	/**
	 * Shows one long toast per task with its base activity's component name; an empty list shows
	 * nothing.
	 */
	public void getElements(List<ActivityManager.RunningTaskInfo> procInfos) {

		Iterator<ActivityManager.RunningTaskInfo> i = procInfos.iterator();

		while (i.hasNext()) {
			ActivityManager.RunningTaskInfo p = i.next();
			// create a display message
			Toast.makeText(
					this,
					p.baseActivity.flattenToString() + "\n",
					Toast.LENGTH_LONG).show();
		}

	}

}
