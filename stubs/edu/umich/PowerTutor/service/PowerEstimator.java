/*
 * Stand-in for PowerTutor's PowerEstimator, which no registry serves; written from its callers in
 * de.sysaria.wiai.ktr. It runs as the service's thread: once a second until interrupted it reads
 * the device state that Android reports and books one second of power per component, with its
 * own coefficients:
 *   LCD    450 mW while the screen is on
 *   CPU    700 mW times the share of the second this process spent on the CPU
 *   Wifi   40 mW while Wi-Fi is enabled, plus 1 mW per kB of non-mobile traffic in the second
 *   3G     10 mW idle, 570 mW in a second with mobile traffic
 *   GPS    430 mW while the GPS provider is enabled
 *   Audio  380 mW while music plays
 * Energy is in mJ (mW times the one-second tick). Windows: 0 the last minute, 1 the last hour,
 * 2 the last day, 3 (or more) since start.
 * What it cannot know: it keeps one account for the whole device, not one per app, so every uid
 * is answered with the device's figures, getUidInfo returns that one account and no component can
 * be split per uid (getNoUidMask); the CPU figure covers this process only.
 */
package edu.umich.PowerTutor.service;

import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Process;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PowerEstimator implements Runnable {

	private static final String[] COMPONENTS = { "LCD", "CPU", "Wifi", "3G", "GPS", "Audio" };
	private static final int[] WINDOW_SECONDS = { 60, 3600, 86400 };

	private final PowerManager powerManager;
	private final WifiManager wifiManager;
	private final LocationManager locationManager;
	private final AudioManager audioManager;

	// mW per component for each second, newest last, at most a day
	private final ArrayDeque<int[]> history = new ArrayDeque<int[]>();
	private final long[] totals = new long[COMPONENTS.length];
	private final int[] maxPower = new int[COMPONENTS.length];
	// the raw readings of the last second, by name
	private final Map<String, Long> extras = new HashMap<String, Long>();
	private long seconds = 0;
	private long lastCpuTime;
	private long lastMobileBytes;
	private long lastOtherBytes;

	public PowerEstimator(Context context) {
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		lastCpuTime = Process.getElapsedCpuTime();
		lastMobileBytes = mobileBytes();
		lastOtherBytes = totalBytes() - lastMobileBytes;
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			measure();
		}
	}

	private static long counter(long value) {
		return value == TrafficStats.UNSUPPORTED ? 0 : value;
	}

	private static long mobileBytes() {
		return counter(TrafficStats.getMobileRxBytes()) + counter(TrafficStats.getMobileTxBytes());
	}

	private static long totalBytes() {
		return counter(TrafficStats.getTotalRxBytes()) + counter(TrafficStats.getTotalTxBytes());
	}

	private synchronized void measure() {
		long cpuTime = Process.getElapsedCpuTime();
		long mobile = mobileBytes();
		long other = totalBytes() - mobile;
		long cpuMs = Math.min(Math.max(cpuTime - lastCpuTime, 0), 1000);
		long mobileDelta = Math.max(mobile - lastMobileBytes, 0);
		long otherDelta = Math.max(other - lastOtherBytes, 0);
		boolean screenOn = powerManager.isInteractive();
		boolean wifiOn = wifiManager.isWifiEnabled();
		boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean audioOn = audioManager.isMusicActive();
		lastCpuTime = cpuTime;
		lastMobileBytes = mobile;
		lastOtherBytes = other;

		int[] power = new int[COMPONENTS.length];
		power[0] = screenOn ? 450 : 0;
		power[1] = (int) (700 * cpuMs / 1000);
		power[2] = wifiOn ? 40 + (int) (otherDelta / 1024) : 0;
		power[3] = mobileDelta > 0 ? 570 : 10;
		power[4] = gpsOn ? 430 : 0;
		power[5] = audioOn ? 380 : 0;
		for (int i = 0; i < power.length; i++) {
			totals[i] += power[i];
			maxPower[i] = Math.max(maxPower[i], power[i]);
		}
		history.addLast(power);
		if (history.size() > WINDOW_SECONDS[2]) {
			history.removeFirst();
		}
		seconds++;
		extras.put("screenOn", screenOn ? 1L : 0L);
		extras.put("cpuTime", cpuTime);
		extras.put("mobileBytes", mobile);
		extras.put("otherBytes", other);
		extras.put("wifiOn", wifiOn ? 1L : 0L);
		extras.put("gpsOn", gpsOn ? 1L : 0L);
		extras.put("audioOn", audioOn ? 1L : 0L);
	}

	public String[] getComponents() {
		return COMPONENTS.clone();
	}

	// the highest power each component drew in one second so far
	public synchronized int[] getComponentsMaxPower() {
		return maxPower.clone();
	}

	public int getNoUidMask() {
		return (1 << COMPONENTS.length) - 1;
	}

	/**
	 * The power of one component (all of them for a negative component) in the count seconds that
	 * end with second iteration (the latest for a negative iteration), oldest first; seconds
	 * before the start or older than a day give 0.
	 */
	public synchronized int[] getComponentHistory(int count, int component, int uid,
			long iteration) {
		int[] result = new int[Math.max(count, 0)];
		long end = iteration < 0 ? seconds : Math.min(iteration, seconds);
		long second = seconds;
		Iterator<int[]> newestFirst = history.descendingIterator();
		while (newestFirst.hasNext()) {
			int[] power = newestFirst.next();
			int slot = (int) (result.length - 1 - (end - second));
			second--;
			if (slot >= result.length) {
				continue;
			}
			if (slot < 0) {
				break;
			}
			for (int i = 0; i < power.length; i++) {
				if (component < 0 || component == i) {
					result[slot] += power[i];
				}
			}
		}
		return result;
	}

	// energy per component in the window, in mJ
	public synchronized long[] getTotals(int uid, int window) {
		if (window >= WINDOW_SECONDS.length) {
			return totals.clone();
		}
		long[] result = new long[COMPONENTS.length];
		int left = WINDOW_SECONDS[window];
		Iterator<int[]> newestFirst = history.descendingIterator();
		while (left-- > 0 && newestFirst.hasNext()) {
			int[] power = newestFirst.next();
			for (int i = 0; i < power.length; i++) {
				result[i] += power[i];
			}
		}
		return result;
	}

	// seconds measured in the window
	public synchronized long getRuntime(int uid, int window) {
		if (window >= WINDOW_SECONDS.length) {
			return seconds;
		}
		return Math.min(seconds, WINDOW_SECONDS[window]);
	}

	// mean power per component in the window, in mW
	public synchronized long[] getMeans(int uid, int window) {
		long[] result = getTotals(uid, window);
		long runtime = getRuntime(uid, window);
		for (int i = 0; i < result.length; i++) {
			result[i] = runtime == 0 ? 0 : result[i] / runtime;
		}
		return result;
	}

	// The device's one account; components in ignoreMask are left out of its figures.
	public synchronized UidInfo[] getUidInfo(int sortBy, int ignoreMask) {
		UidInfo info = new UidInfo();
		info.uid = -1;
		info.runtime = seconds;
		int[] latest = history.isEmpty() ? new int[COMPONENTS.length] : history.getLast();
		for (int i = 0; i < COMPONENTS.length; i++) {
			if ((ignoreMask & (1 << i)) == 0) {
				info.currentPower += latest[i];
				info.totalEnergy += totals[i];
			}
		}
		return new UidInfo[] { info };
	}

	// a raw reading of the last second: screenOn, cpuTime, mobileBytes, otherBytes, wifiOn, gpsOn
	// or audioOn; -1 for any other key
	public synchronized long getUidExtra(String key, int uid) {
		Long value = extras.get(key);
		return value == null ? -1 : value;
	}
}
