/*
 * Runs an Android service that keeps appending rows of device statistics to a semicolon-separated
 * CSV file and serves power estimates to bound clients. onCreate opens the log file, starts a
 * PowerEstimator on its own thread and registers GPS, signal-strength and battery callbacks. Those
 * callbacks keep their latest readings in the text and battery fields. The logger runnable,
 * scheduled from onStartCommand, merges them with coordinates, traffic counters and per-uid power
 * use into one row and reposts itself. onDestroy unregisters everything and waits for the
 * estimator thread to end.
 */
package de.sysaria.wiai.ktr;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;

import edu.umich.PowerTutor.service.ICounterService;
import edu.umich.PowerTutor.service.PowerEstimator;
import edu.umich.PowerTutor.service.UidInfo;
import edu.umich.PowerTutor.util.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("ParserError")
public class KTRObserverService extends Service {
	
	private static final String TAG = "KTRObserverService";
	
	private static final int NOTIFICATION_ID = 1;
	private static final int NOTIFICATION_ID_LETTER = 2;
	
	private Notification notification;
	private NotificationManager notificationManager;
	
	private TelephonyManager tm;
	private TelephonyManager phoneManager;
	private long NumberOfSignalStrengthUpdates = 0;
	private long LastCellId = 0;
	/**
	 * Starts at -1, as do the LAC and unique counters, so the first reading is not counted as a
	 * change: the first cell id differs from LastCellId 0 and lifts the count to 0.
	 */
	private long NumberOfCellChanges = -1;
	private long LastLacId = 0;
	private long NumberOfLacChanges = -1;
	/**
	 * Ring of the last four cell ids that were new. PreviousCellsIndex is the next slot to
	 * overwrite and wraps from 4 back to 0.
	 */
	private long[] PreviousCells = new long[4];
	private int PreviousCellsIndex = 0;
	private long NumberOfUniqueCellChanges = -1;
	private NotificationManager mNotificationManager;
	
	private boolean outputDebugInfo = false;
	private LocationManager lm;
	private MyPhoneStateListener MyListener;
	private KTRObserverGPS gps;
	private SharedPreferences prefs;
	private Handler mHandler;
	private KTRObserverBattery batteryPower;
	private BroadcastReceiver batteryReceiver;
	private KTRObserverCSV csvWriter;
	private PowerEstimator powerEstimator;
	private Thread estimatorThread;
	private HandlerThread thread;
	/**
	 * Incremented once per logger run, and each run writes one row, so countEntries reports it as
	 * the number of lines written.
	 */
	private int count = 0;
	private String FileWriteBufferStr = "";
	private String path;
	private String[] battery, text, mobile;

	/**
	 * Runs on mHandler's looper and reposts itself at the end of every run, so a single chain
	 * keeps the file growing until onDestroy removes it.
	 */
	private Runnable logger = new Runnable() {
		@Override
		public void run() {
			String updateTime = "10000";
			count++;
			// The interval in milliseconds is 10000 unless pref_interval is set. In that case the
			// updates_interval string is used, so "5000" gives a row every 5 s. A non-numeric
			// string makes Long.parseLong throw.
			if (prefs.getBoolean("pref_interval", false)) {
				updateTime = prefs.getString("updates_interval", "10000");
			}
			if (prefs.getBoolean("prefs_gps", true)) {
				csvWriter.logStatistics(getDate(false), gps.getLatitude(),
						gps.getLongitude(), text, battery, getMobileStats(),
						batteryPower.getUidComponentsConsumption(
								Integer.parseInt(prefs.getString(
										"pref_enteruid", "0")), powerEstimator));
			} else {
				// With prefs_gps off, the placeholder "locale_no_gps" fills both coordinate
				// columns, so the row keeps the same column layout.
				csvWriter.logStatistics(
						getDate(false),
						"locale_no_gps",
						"locale_no_gps",
						text,
						battery,
						getMobileStats(),
						batteryPower.getUidComponentsConsumption(Integer
								.parseInt(prefs.getString("pref_enteruid", "0")),
								powerEstimator));
			}
			// The delay counts from the end of this run, so the time taken to write the row adds
			// to the spacing.
			mHandler.postDelayed(this, Long.parseLong(updateTime));
		}
	};

	/**
	 * Hands every query straight to powerEstimator; only getUidInfo reshapes the result.
	 */
	private final ICounterService.Stub binder = new ICounterService.Stub() {
		@Override
		public String[] getComponents() {
			return powerEstimator.getComponents();
		}

		@Override
		public int[] getComponentsMaxPower() {
			return powerEstimator.getComponentsMaxPower();
		}

		@Override
		public int getNoUidMask() {
			return powerEstimator.getNoUidMask();
		}

		@Override
		public int[] getComponentHistory(int wnumber, int component, int uid) {
			return powerEstimator.getComponentHistory(wnumber, component, uid,
					-1L);
		}

		@Override
		public long[] getTotals(int uid, int window) {
			return powerEstimator.getTotals(uid, window);
		}

		@Override
		public long getRuntime(int uid, int window) {
			return powerEstimator.getRuntime(uid, window);
		}

		@Override
		public long[] getMeans(int uid, int window) {
			return powerEstimator.getMeans(uid, window);
		}

		@Override
		public byte[] getUidInfo(int sortBy, int ignoreMask) {
			// The UidInfo array is Java-serialized into a byte array, which is what the interface
			// method returns. Each entry is recycled only after writing, once the bytes hold its
			// state. If serialization fails, null is returned and nothing is recycled.
			UidInfo[] results = powerEstimator.getUidInfo(sortBy, ignoreMask);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(results);
			} catch (IOException e) {
				return null;
			}
			for (UidInfo info : results) {
				info.recycle();
			}
			return bos.toByteArray();
		}

		@Override
		public long getUidExtra(String key, int uid) {
			return powerEstimator.getUidExtra(key, uid);
		}
	};

	public void onCreate() {
		thread = new HandlerThread("KTRServiceThread",
				Process.THREAD_PRIORITY_BACKGROUND);
		// The estimator gets the service as its context and runs on its own thread, so its
		// sampling goes on independently of the logger.
		powerEstimator = new PowerEstimator(this);
		thread.start();
		estimatorThread = new Thread(powerEstimator);
		estimatorThread.start();
		// Bound to the looper of the thread running onCreate, not to the HandlerThread started
		// above; that thread is quit in onDestroy.
		mHandler = new Handler();
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean showCell = prefs.getBoolean("pref_cell", true);
		String devicePath = prefs.getString("pref_filepath",
				"/mnt/sdcard/KTRStream");
		// getDate(true) uses no colons in the time part, for example "yyyy-MM-dd HHmmss" followed
		// by ".csv".
		String filepath = getDate(true) + ".csv";
		try {
			File logDirectory;
			// Adding the slash makes the concatenation below yield directory/file, for example
			// "/mnt/sdcard/KTRStream" becomes "/mnt/sdcard/KTRStream/" + name. If mkdirs fails,
			// FileWriter throws the IOException caught below.
			if (!devicePath.endsWith("/")) {
				devicePath += "/";
				logDirectory = new File(devicePath);
			} else {
				logDirectory = new File(devicePath);
			}
			if (!logDirectory.isDirectory())
				logDirectory.mkdirs();
			path = devicePath + filepath;
			csvWriter = new KTRObserverCSV(new FileWriter(path), ';');
			csvWriter.prepareCSV(powerEstimator);
		} catch (IOException e) {
			// csvWriter stays null: onStartCommand reports it and stops the service.
			e.printStackTrace();
		}
		gps = new KTRObserverGPS();
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The GPS listener asks for updates at most every 500 ms and only after at least 1 m of
		// movement.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, gps);
		// The ring is reset to zero, so a reported cell id of 0 already counts as seen and never
		// raises the unique-change count.
		for (int x = 0; x < PreviousCells.length; x++) {
			PreviousCells[x] = 0;
		}
		MyListener = new MyPhoneStateListener();
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only signal strengths are subscribed; the cell location is polled inside that callback.
		tm.listen(MyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		batteryPower = new KTRObserverBattery();
		// The array must exist before registering, because the battery-changed broadcast is sticky
		// and the receiver writes into these six slots.
		battery = new String[6];
		IntentFilter batteryFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(broadcastIntentReceiver, batteryFilter);

		phoneManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (csvWriter == null) {
			Toast.makeText(this, "Log file could not be opened: " + path,
					Toast.LENGTH_LONG).show();
			stopSelf();
			return START_NOT_STICKY;
		}
		Toast.makeText(this, "Service succesfully started", Toast.LENGTH_SHORT)
				.show();
		// The first row is written 2 s after start; a repeated start restarts the chain instead of
		// adding a second one. START_STICKY asks the system to restart the service if it is killed.
		mHandler.removeCallbacks(logger);
		mHandler.postDelayed(logger, 2000);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Without a log file onStartCommand has already said so: nothing to close, no success.
		if (csvWriter != null) {
			try {
				csvWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Toast.makeText(
					this,
					"Service ended succesfully\n"
							+ countEntries(path, ';') + " lines written!",
					Toast.LENGTH_SHORT).show();
		}
		mHandler.removeCallbacks(logger);
		lm.removeUpdates(gps);
		tm.listen(MyListener, PhoneStateListener.LISTEN_NONE);
		// Shutdown order: stop the row chain, detach the location and phone listeners, then quit
		// the handler thread. The loop repeats join after an interrupt, so onDestroy does not
		// return while the estimator still runs.
		thread.quit();
		if (estimatorThread != null) {
			estimatorThread.interrupt();
			while (estimatorThread.isAlive()) {
				try {
					estimatorThread.join();
				} catch (InterruptedException e) {
				}
			}
		}
		unregisterReceiver(broadcastIntentReceiver);

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	/**
	 * filename true gives a file-name stamp without colons; false gives the row timestamp
	 * "yyyy-MM-dd HH:mm:ss". Passing null throws when the Boolean is unboxed.
	 */
	public static String getDate(Boolean filename) {
		Date dt = new Date();
		SimpleDateFormat df;
		if (filename) {
			df = new SimpleDateFormat("yyyy-MM-dd HHmmss");
		} else {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		String date = df.format(dt);
		return date;
	}

	/**
	 * Returns the number of logger runs so far. The path and separator arguments do not affect the
	 * result.
	 */
	public int countEntries(String path, char separator) {
		return count;
	}

	/**
	 * Returns a fresh six-entry array, also kept in mobile. It holds mobile rx bytes, rx packets,
	 * tx bytes and tx packets, then the configured uid's rx and tx bytes. The entries are filled
	 * only if all eight total and mobile counters are supported; otherwise they stay null.
	 */
	private String[] getMobileStats() {
		int uid = Integer.parseInt(prefs.getString("pref_enteruid", "0"));
		mobile = new String[6];
		if (TrafficStats.getTotalTxPackets() != TrafficStats.UNSUPPORTED
				&& TrafficStats.getTotalTxBytes() != TrafficStats.UNSUPPORTED
				&& TrafficStats.getTotalRxPackets() != TrafficStats.UNSUPPORTED
				&& TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED
				&& TrafficStats.getMobileRxBytes() != TrafficStats.UNSUPPORTED
				&& TrafficStats.getMobileRxPackets() != TrafficStats.UNSUPPORTED
				&& TrafficStats.getMobileTxBytes() != TrafficStats.UNSUPPORTED
				&& TrafficStats.getMobileTxPackets() != TrafficStats.UNSUPPORTED) {
			mobile[0] = Long.toString(TrafficStats.getMobileRxBytes());
			mobile[1] = Long.toString(TrafficStats.getMobileRxPackets());
			mobile[2] = Long.toString(TrafficStats.getMobileTxBytes());
			mobile[3] = Long.toString(TrafficStats.getMobileTxPackets());
			mobile[4] = Long.toString(TrafficStats.getUidRxBytes(uid));
			mobile[5] = Long.toString(TrafficStats.getUidTxBytes(uid));
		}
		return mobile;
	}

	private class MyPhoneStateListener extends PhoneStateListener {
		private final static int MAX_FILE_BUFFER_SIZE = 2000;
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			// Columns: 0 update count, 1 operator code, 2 operator name, 3 GSM dBm, 4 cell id, 5
			// LAC, 6 EVDO Ec/Io, 7 CDMA dBm, 8 network type, 9 status marker.
			String[] outputText = new String[10];
			try {
				NumberOfSignalStrengthUpdates++;
				outputText[0] = String.valueOf(NumberOfSignalStrengthUpdates);
				outputText[1] = tm.getNetworkOperator();
				outputText[2] = tm.getNetworkOperatorName();
				// 99 means unknown; otherwise convert ASU to dBm
				if (signalStrength.getGsmSignalStrength() == 99) {
					outputText[3] = "0";
				} else {
					// For example, ASU 15 becomes 15 * 2 - 113 = -83 dBm.
					outputText[3] = String.valueOf((signalStrength
							.getGsmSignalStrength() * 2) - 113);
				}

					// Throws ClassCastException when the location is not a GSM one, or
					// NullPointerException when none is reported. Both land in the catch below,
					// and the row gets the failure marker.
					GsmCellLocation myLocation = (GsmCellLocation) tm
							.getCellLocation();
					final int NewCellId = myLocation.getCid();

					outputText[4] = String.valueOf(NewCellId);

					final int NewLacId = myLocation.getLac();

					outputText[5] = String.valueOf(NewLacId);

					if (NewCellId != LastCellId) {
						NumberOfCellChanges++;
						LastCellId = NewCellId;
					}
					boolean IsCellInArray = false;
					for (int x = 0; x < PreviousCells.length; x++) {
						if (PreviousCells[x] == NewCellId) {
							IsCellInArray = true;
							break;
						}
					}

					// Only a cell not among the last four new ones counts as unique. Starting from
					// an all-zero ring, cell 1234 raises the count from -1 to 0, takes slot 0 and
					// moves the index to 1. Moving back and forth between two cells adds nothing
					// more.
					if (!IsCellInArray) {
						NumberOfUniqueCellChanges++;
						PreviousCells[PreviousCellsIndex] = NewCellId;
						PreviousCellsIndex++;

						if (PreviousCellsIndex == PreviousCells.length) {
							PreviousCellsIndex = 0;
						}
					}

					if (NewLacId != LastLacId) {
						NumberOfLacChanges++;
						LastLacId = NewLacId;
					}

					tm.getNeighboringCellInfo();
				outputText[6] = String.valueOf(signalStrength.getEvdoEcio());
				outputText[7] = String.valueOf(signalStrength.getCdmaDbm());
				String cTypeString;
				int cType = tm.getNetworkType();
				// Both NETWORK_TYPE_UNKNOWN and any code not listed give "unknown".
				switch (cType) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					cTypeString = "1xRTT";
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					cTypeString = "CDMA";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					cTypeString = "EDGE";
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					cTypeString = "eHRPD ";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					cTypeString = "EVDO revision 0";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					cTypeString = "EVDO revision A";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					cTypeString = "EVDO revision B";
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					cTypeString = "GPRS";
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					cTypeString = "HSDPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					cTypeString = "HSPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					cTypeString = "HSPA+ ";
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					cTypeString = "HSUPA";
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					cTypeString = "iDen";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					cTypeString = "LTE";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					cTypeString = "UMTS";
					break;
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					cTypeString = "unknown";
					break;
				default:
					cTypeString = "unknown";
					break;
				}
				outputText[8] = cTypeString;
				// "no_prob" marks a reading in which every column was filled without an exception.
				outputText[9] = "no_prob";
				// The field is replaced by a new array rather than edited in place, so a logged
				// row takes one whole reading.
				text = outputText;

				super.onSignalStrengthsChanged(signalStrength);
			} catch (java.lang.Exception ex) {
				// Entries after the step that threw remain null in this array.
				outputText[9] = "No network information available...";
				// Published with the marker, so the row keeps its signal columns.
				text = outputText;
			}
		}
	};

	BroadcastReceiver broadcastIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Order is level, scale, temperature, voltage, status, technology; -1 marks a missing
            // number, a missing technology (a string extra) stays empty. The charge percentage is
            // level / scale, for example 50 / 100 = 50 %.
            battery[0] = Integer.toString(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
            // Each field falls back to -1 when the broadcast lacks that extra.
            battery[1] = Integer.toString(intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
            battery[2] = Integer.toString(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
            battery[3] = Integer.toString(intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
            battery[4] = Integer.toString(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
            battery[5] = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            
            if(intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)){
                  System.out.println(intent.toString());
                  Bundle bundle = intent.getExtras();
                  Boolean state;
                  
                  try{
                	  // The "state" extra is read as a Boolean. A value of another type is caught
                	  // and logged as a warning.
                	  state = (Boolean) bundle.get("state");
                  } catch(ClassCastException e) {
                	  Log.w(TAG, "Couldn't determine airplane mode state");
                  }
            } else if(intent.getAction().equals(Intent.ACTION_BATTERY_LOW)){
                  
                  
            } else if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            } else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            	// Clears SystemInfo's cached data for the removed or replaced package's uid. The
            	// uid is -1 when the intent carries no uid extra.
            	SystemInfo.getInstance().voidUidCache(intent.getIntExtra(Intent.EXTRA_UID, -1));
            }
        }
    };
}
