/*
 * Stand-in for PowerTutor's SystemInfo, which no registry serves; written from its one caller,
 * KTRObserverService. The stand-in PowerEstimator keeps one account for the whole device and
 * caches nothing per uid, so voidUidCache has nothing to drop.
 */
package edu.umich.PowerTutor.util;

public class SystemInfo {

	private static final SystemInfo instance = new SystemInfo();

	public static SystemInfo getInstance() {
		return instance;
	}

	// Called when a package is removed or replaced.
	public void voidUidCache(int uid) {
	}
}
