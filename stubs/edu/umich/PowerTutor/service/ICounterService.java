/*
 * Stand-in for PowerTutor's ICounterService, which no registry serves: the calls that
 * KTRObserverService's binder answers. A client in the same process casts the IBinder it is
 * handed in onServiceConnected to this interface.
 */
package edu.umich.PowerTutor.service;

import android.os.Binder;

public interface ICounterService {

	String[] getComponents();

	int[] getComponentsMaxPower();

	int getNoUidMask();

	int[] getComponentHistory(int wnumber, int component, int uid);

	long[] getTotals(int uid, int window);

	long getRuntime(int uid, int window);

	long[] getMeans(int uid, int window);

	byte[] getUidInfo(int sortBy, int ignoreMask);

	long getUidExtra(String key, int uid);

	abstract class Stub extends Binder implements ICounterService {
	}
}
