package de.sysaria.wiai.ktr;

import edu.umich.PowerTutor.service.PowerEstimator;

public class KTRObserverBattery {

	private long lcd = 0;
	private long cpu = 0;
	private long wifi = 0;
	private long threeG = 0;
	private long gps = 0;
	private long audio = 0;

	private long[] compValues = new long[] { lcd, cpu, wifi, threeG, gps, audio };

	private int length = 0; // counter for array

	public String[] getComponents(PowerEstimator power) {
		String[] components = power.getComponents();

		return components;
	}

	// get powertutor values
	public long[] getUidComponentsConsumption(int uid, PowerEstimator power) {

		// The component count is read from the estimator once and reused on later calls.
		if (length == 0) {
			length = getComponents(power).length;
		}

		// get actual values from powertutor for stated uid (count type 3)
		long[] totalConsumption = power.getTotals(uid, 3);

		// Each slot gets the total minus the previous total; if the total dropped below the
		// previous one, the total itself. compValues keeps the totals for the next call.
		long[] consumption = new long[length];
		for (int i = 0; i < length; i++) {
			if (totalConsumption[i] < compValues[i]) {
				consumption[i] = totalConsumption[i];
			} else {
				consumption[i] = totalConsumption[i] - compValues[i];
			}
			compValues[i] = totalConsumption[i];
		}

		return consumption;
	}
}
