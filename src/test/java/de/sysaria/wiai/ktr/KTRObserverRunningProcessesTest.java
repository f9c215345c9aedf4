/*
 * Checks the running-processes activity against a task list faked in the ActivityManager shadow,
 * holding one task whose base activity is KTRObserverActivity. getRunningProcesses returns that
 * list as given, and getElements shows a toast with each base activity's component, written as
 * package and class joined by a slash and followed by a newline.
 */
package de.sysaria.wiai.ktr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KTRObserverRunningProcessesTest {

	@Test
	public void listsRunningTasksAndToastsEachBaseActivity() {
		KTRObserverRunningProcesses activity = Robolectric
				.setupActivity(KTRObserverRunningProcesses.class);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(activity, KTRObserverActivity.class);
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Arrays.asList(task));
		List<ActivityManager.RunningTaskInfo> tasks = activity.getRunningProcesses();
		assertEquals(Arrays.asList(task), tasks);
		activity.getElements(tasks);
		assertEquals("de.sysaria.wiai.ktr/de.sysaria.wiai.ktr.KTRObserverActivity\n",
				ShadowToast.getTextOfLatestToast());
	}
}
