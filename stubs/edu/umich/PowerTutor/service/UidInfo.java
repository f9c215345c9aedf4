/*
 * Stand-in for PowerTutor's UidInfo, which no registry serves: the figures of one account, as
 * KTRObserverService serializes them for bound clients. The stand-in PowerEstimator has one
 * account for the whole device.
 */
package edu.umich.PowerTutor.service;

import java.io.Serializable;

public class UidInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public int uid;
	public long currentPower; // mW in the last second
	public long totalEnergy; // mJ since the estimator started
	public long runtime; // seconds measured

	// The caller is done with this entry; nothing reuses it, so its figures are cleared.
	public void recycle() {
		uid = 0;
		currentPower = 0;
		totalEnergy = 0;
		runtime = 0;
	}
}
