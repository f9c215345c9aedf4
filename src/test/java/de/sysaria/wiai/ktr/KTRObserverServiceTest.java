/*
 * Runs the logging service under Robolectric with device state faked through shadows (a sticky
 * battery broadcast, traffic counters, telephony and a GPS fix) and reads the CSV it writes into a
 * temporary folder. Looper time moves only when a test idles it, and that is when rows get
 * written. The first test also waits in real time for the estimator behind the energy columns. Two
 * tests call KTRObserverBattery and the bound counter interface directly instead of reading the
 * file.
 */
package de.sysaria.wiai.ktr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import edu.umich.PowerTutor.service.ICounterService;
import edu.umich.PowerTutor.service.PowerEstimator;
import edu.umich.PowerTutor.service.UidInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class KTRObserverServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final TelephonyManager phone = (TelephonyManager) app
			.getSystemService(Context.TELEPHONY_SERVICE);

	@Before
	public void logIntoFolder() {
		// Each test gets a fresh folder through pref_filepath, so csv() can expect exactly one
		// file.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_filepath", folder.getRoot().getPath()).commit();
	}

	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private List<String> csv() throws Exception {
		File[] files = folder.getRoot().listFiles();
		assertEquals(1, files.length);
		return Files.readAllLines(files[0].toPath());
	}

	private static String[] cells(String line) {
		// Quotes are dropped, and the -1 limit keeps trailing empty cells, so "a;;" gives three
		// cells and a row's length can match the header's.
		return line.replace("\"", "").split(";", -1);
	}

	private void signal() {
		// Only the GSM part carries a value, -73, which shows up in the signal column. idleFor(0)
		// runs the queued listener callbacks without moving the clock.
		SignalStrength strength = new SignalStrength(new CellSignalStrengthCdma(),
				new CellSignalStrengthGsm(-73, 0, 0), new CellSignalStrengthWcdma(),
				new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
				new CellSignalStrengthNr());
		shadowOf(phone).setSignalStrength(strength);
		idleFor(0);
	}

	@Test
	public void writesRowsFromDeviceStateUntilStopped() throws Exception {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 50)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 3900)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
		// The broadcast is sticky, so a receiver that the service registers later still gets this
		// battery state.
		app.sendStickyBroadcast(battery);
		ShadowTrafficStats.setMobileRxBytes(1000);
		ShadowTrafficStats.setMobileRxPackets(10);
		ShadowTrafficStats.setMobileTxBytes(2000);
		ShadowTrafficStats.setMobileTxPackets(20);
		ShadowTrafficStats.setTotalRxBytes(5000);
		ShadowTrafficStats.setTotalRxPackets(50);
		ShadowTrafficStats.setTotalTxBytes(6000);
		ShadowTrafficStats.setTotalTxPackets(60);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		shadowOf(phone).setNetworkOperator("26201");
		shadowOf(phone).setNetworkOperatorName("Telekom");
		shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(42, 4711);
		shadowOf(phone).setCellLocation(cell);

		ServiceController<KTRObserverService> service = Robolectric
				.buildService(KTRObserverService.class).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(49.89);
		fix.setLongitude(10.89);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).simulateLocation(fix);
		signal();
		// lets the estimator measure at least one second of screen and GPS
		ICounterService counter = (ICounterService) service.get().onBind(new Intent());
		// The estimator runs on its own thread in real time, so the test sleeps until it reports a
		// nonzero runtime before idling the looper for the first row.
		while (counter.getRuntime(0, 3) == 0) {
			Thread.sleep(100);
		}
		idleFor(2);

		List<String> lines = csv();
		String[] header = cells(lines.get(0));
		// The header has 31 columns from date to Audio, and the data row must have the same
		// number.
		assertEquals(31, header.length);
		assertEquals("date", header[0]);
		assertEquals("Audio", header[30]);
		String[] row = cells(lines.get(1));
		assertEquals(header.length, row.length);
		// Columns 1 to 8 hold the fix, a "1", the operator, the operator name, the GSM signal, and
		// then the cell's cid 4711 before its lac 42.
		assertArrayEquals(new String[] { "49.89", "10.89", "1", "26201", "Telekom", "-73", "4711",
				"42" }, Arrays.copyOfRange(row, 1, 9));
		// Columns 11 to 22 hold the network type, "no_prob", the battery extras (status 2 is
		// BATTERY_STATUS_CHARGING) and the mobile traffic counters; the total counters set above
		// are not checked.
		assertArrayEquals(new String[] { "LTE", "no_prob", "50", "100", "250", "3900", "2",
				"Li-ion", "1000", "10", "2000", "20" }, Arrays.copyOfRange(row, 11, 23));
		// Column 25 is LCD energy and column 29 is GPS energy. GPS is checked as lcd / 450 * 430
		// in integer arithmetic, so an LCD value of 900 gives 2 * 430 = 860.
		long lcd = Long.parseLong(row[25]);
		assertTrue(lcd >= 450);
		assertEquals(lcd / 450 * 430, Long.parseLong(row[29]));
		assertEquals("0", row[30]);

		// Ten more seconds bring one more row, making the header plus two rows. Destroying the
		// service shows a toast with the count and stops listening to the phone.
		idleFor(10);
		service.destroy();
		assertEquals(3, csv().size());
		assertEquals("Service ended succesfully\n2 lines written!",
				ShadowToast.getTextOfLatestToast());
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
	}

	@Test
	public void unwritableFolderStopsTheService() throws Exception {
		// The folder lies under a regular file, so it cannot be created; the service stops itself
		// on start, and the toast names the path.
		String path = folder.newFile("file").getPath() + "/log/";
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_filepath", path).commit();
		ServiceController<KTRObserverService> service = Robolectric
				.buildService(KTRObserverService.class).create().startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		idleFor(2);
		service.destroy();
		assertTrue(ShadowToast.getTextOfLatestToast()
				.startsWith("Log file could not be opened: " + path));
	}

	@Test
	public void localModeWritesNoGpsAtOwnInterval() throws Exception {
		// prefs_gps false selects local mode, and pref_interval true makes updates_interval, 30000
		// ms, the spacing between rows.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_gps", false)
				.putBoolean("pref_interval", true).putString("updates_interval", "30000").commit();
		Robolectric.buildService(KTRObserverService.class).create().startCommand(0, 1);
		idleFor(2);
		String[] row = cells(csv().get(1));
		// In local mode a marker is written in place of latitude and longitude.
		assertEquals("locale_no_gps", row[1]);
		assertEquals("locale_no_gps", row[2]);
		// At 31 seconds of looper time there is still one data row, and by 32 seconds the second
		// row is there.
		idleFor(29);
		assertEquals(2, csv().size());
		idleFor(1);
		assertEquals(3, csv().size());
	}

	@Test
	public void failedCellReadStillWritesSignalColumnsWithMarker() throws Exception {
		// With no cell location set and only the signal given, the row still has 31 cells, and
		// column 12, which read "no_prob" in the first test, holds the marker text instead.
		Robolectric.buildService(KTRObserverService.class).create().startCommand(0, 1);
		signal();
		idleFor(2);
		String[] row = cells(csv().get(1));
		assertEquals(31, row.length);
		assertEquals("1", row[3]);
		assertEquals("No network information available...", row[12]);
	}

	@Test
	public void eachRowGetsEnergySincePreviousRow() {
		long[][] totals = { { 10, 100, 0, 0, 0, 0 }, { 20, 150, 0, 0, 0, 0 },
				{ 30, 150, 0, 0, 0, 0 }, { 5, 160, 0, 0, 0, 0 } };
		// A one-element array works as a counter that the anonymous subclass can change, so each
		// getTotals call hands out the next array.
		int[] call = { 0 };
		PowerEstimator estimator = new PowerEstimator(app) {
			@Override
			public long[] getTotals(int uid, int window) {
				return totals[call[0]++];
			}
		};
		KTRObserverBattery battery = new KTRObserverBattery();
		// Each result is the change from the previous totals. The first call has nothing before it
		// and returns 10 and 100; next, 20-10 and 150-100 give 10 and 50; then 30-20 and 150-150
		// give 10 and 0.
		assertArrayEquals(new long[] { 10, 100, 0, 0, 0, 0 },
				battery.getUidComponentsConsumption(0, estimator));
		assertArrayEquals(new long[] { 10, 50, 0, 0, 0, 0 },
				battery.getUidComponentsConsumption(0, estimator));
		assertArrayEquals(new long[] { 10, 0, 0, 0, 0, 0 },
				battery.getUidComponentsConsumption(0, estimator));
		// a total that fell counts whole
		assertArrayEquals(new long[] { 5, 10, 0, 0, 0, 0 },
				battery.getUidComponentsConsumption(0, estimator));
	}

	@Test
	public void boundClientReadsEstimatorThroughCounterService() throws Exception {
		ServiceController<KTRObserverService> service = Robolectric
				.buildService(KTRObserverService.class).create();
		// onBind hands back the service's binder, which a client in the same process casts to
		// ICounterService.
		ICounterService counter = (ICounterService) service.get().onBind(new Intent());
		assertArrayEquals(new String[] { "LCD", "CPU", "Wifi", "3G", "GPS", "Audio" },
				counter.getComponents());
		// getTotals gives one value for each of the six components.
		assertEquals(6, counter.getTotals(0, 3).length);
		// getUidInfo returns a serialized UidInfo array, which here holds one entry.
		ObjectInputStream in = new ObjectInputStream(
				new ByteArrayInputStream(counter.getUidInfo(0, 0)));
		assertEquals(1, ((UidInfo[]) in.readObject()).length);
	}
}
